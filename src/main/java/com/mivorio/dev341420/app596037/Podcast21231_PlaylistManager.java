/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast whose action carries this service's Podcast21231 prefix.
 * The loaded or expanded playlist is kept in a static field, so a LOAD must publish one before an
 * EXPAND or SAVE has anything to work on, and receivers fetch the result through
 * getCurrentPlaylist rather than from the broadcast. Every status change is also written to
 * private preferences, which lets other components poll progress through the static is... checks
 * without binding to the service. CANCEL is caught in onStartCommand on the main thread, where it
 * flags the store and expander that the worker thread then observes.
 */
package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21231_PlaylistManager extends IntentService
{
    /**
     * Store for the current load or save, replaced on each call; onStartCommand and onDestroy read
     * it on the main thread while the worker writes it, hence volatile.
     */
    private volatile PlaylistStore			storage;
    /**
     * Builder from the last expansion; it stays set after the EXPAND finishes, so a later LOAD in
     * the same instance also checks its cancelled state.
     */
    private volatile PlaylistExpander   	expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD and EXPAND
     * handled by this instance reports cancellation; SAVE does not check it.
     */
    private volatile boolean				cancelled;
    /**
     * In-memory copy of the last status given to setStatus; onDestroy and the broadcasts read it,
     * while other components read the persisted copy through loadStatus.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with any code in the package that
     * calls the accessors.
     */
    private static Playlist currentPlaylist;
    
    public Podcast21231_PlaylistManager() 
    {
        super("Podcast21231_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() 
    { 
    	return currentPlaylist; 
    }
    
    /**
     * Returns a playlist only when the stored data is fresh; every other outcome returns null and
     * is told apart by the status left behind. Example with the default max age of 86400000 ms:
     * data stamped 90000000 ms ago gives an age above the limit, so STALE; a timestamp later than
     * now gives a negative age, also STALE; a max age of zero or less skips the age test and any
     * loaded data counts as FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
        Playlist playlist = null;

        this.storage = new PlaylistStore();
        if (storage != null) {
	        try {
	        	// Taken before the load, so time spent reading does not count toward the data's
	        	// age.
	        	long currentTime = System.currentTimeMillis();
	        	storage.load(this, filename);
	        	// A cancelled store returns null and leaves the status at whatever the
	        	// caller set, which is LOADING.
	        	if (storage.isCancelled()) {
	        		// void
	        	} else if (storage.hasFailed()) {
	        		this.setStatus(PlaylistStatus.ERROR_LOADING);
	        	} else {
	        		long statusAge = currentTime - storage.timestamp;
	        		if (maxAgeMillis > 0 && (statusAge < 0 || statusAge > maxAgeMillis)) {
	        			// cache data is old
	        			this.setStatus(PlaylistStatus.STALE);
	        		} else {
	                    playlist = storage.toPlaylist(this);
	        			this.setStatus(PlaylistStatus.FRESH);
	        		}
	        	}
	        } catch (FileNotFoundException fex) {
	        	// file not found
	        	this.setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioex) {
	        	// Reached for read errors other than a missing file, which the narrower
	        	// FileNotFoundException catch above takes first.
	        	ioex.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, or UNKNOWN when none was ever written; valueOf
     * needs the stored text to be a PlaylistStatus constant name, which holds for every value
     * setStatus writes.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise nothing is written and the
     * method goes straight to ERROR_SAVING with an error broadcast carrying the filename, if any.
     * On success the status becomes SAVED and a PLAYLIST_SAVED broadcast names the file; an
     * IOException from the store also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
    	boolean savedPlaylist = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
        	this.storage = new PlaylistStore(playlist);
	        if (storage != null) {
	        	try {
			        storage.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
			    	savedPlaylist = true;		        	

	    	        // broadcast
	    	    	Intent bcastIntent = new Intent();
	    	    	bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", filename);
	    	    	this.sendBroadcast(bcastIntent);	   	        		

	        	} catch (IOException ex) {
	        		ex.printStackTrace();
	        	}
	        } else {
	        	return;
	        }
        } 

        if (!savedPlaylist) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so once this
     * returns a loadStatus call elsewhere reads the new value.
     */
    private void setStatus(PlaylistStatus status) 
    { 
    	this.status = status; 
        
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("STATUS", status.name());
            	editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always taken from the current status, so callers set the error status
     * first; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) 
    { 
    	Intent bcastIntent = new Intent();
    	bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.ERROR");
    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null) bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	this.sendBroadcast(bcastIntent);	   	        		
    }

    /**
     * Like the two checks below, reads the persisted status, so it works from any component with a
     * ContextWrapper and still reports the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) 
    { 
        return (loadStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) 
    { 
    	PlaylistStatus status = loadStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) 
    { 
    	PlaylistStatus status = loadStatus(cw);
        return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        
    }

    /**
     * Storage is left alone while the status is SAVING; otherwise a running or pending store is
     * marked CANCELLED, and a running or pending expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() 
    {
    	if (this.status != PlaylistStatus.SAVING) {
	        if (storage != null) {
	        	if (storage.isRunning() || storage.isPending()) {
	        		storage.state = TaskState.CANCELLED;
	        	}
	        }
    	}
        if (expander  != null) {
        	if (expander.isRunning() || expander.isPending()) {
        		expander.cancel();
        	}
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so LOAD, EXPAND
     * and SAVE never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.LOAD".equals(action)) {

    			this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME");
				// When the extra is absent the max age defaults to 86400000 ms, which is one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is detected three ways: the instance flag, the store just used,
					// or an expander left over from an earlier EXPAND in this instance.
					if (cancelled || (this.storage!=null && this.storage.isCancelled()) || (this.expander!=null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
                        if (playlist!=null) {


                            if (playlist!=null) {
                                // broadcast
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast goes out, since the broadcast
                                // carries only the filename and receivers read the playlist
                                // through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);

                                bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", filename);
                                Podcast21231_PlaylistManager.this.sendBroadcast(bcastIntent);
                            }
                        } else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
							bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS", this.status.name());
							bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", filename);
							Podcast21231_PlaylistManager.this.sendBroadcast(bcastIntent);
                        }
					}
				} else {
					// A null or empty filename fails without any load being attempted.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
    			
    		} else if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.EXPAND".equals(action)) {
    			
    			this.setStatus(PlaylistStatus.EXPANDING);
        		// Expansion works on whatever the last LOAD or EXPAND published; with none, it
        		// ends at ERROR_EXPANDING with an error broadcast carrying neither filename nor
        		// id.
        		Playlist playlist = Podcast21231_PlaylistManager.getCurrentPlaylist();
        		Playlist newPlaylist = null;
        		if (playlist != null) {
        			
	        		String playlistId = playlist.getId();
	        		// Each of the four ids must name a string array resource; an absent extra
	        		// leaves 0, which is not a valid resource id.
	        		int filesResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descsResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypeResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String saveFilename = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME");
	        		boolean saveAfterExpanding = false;
	        		// A missing filename extra gives null, which passes this test, so the flag is
	        		// still read and savePlaylist then rejects the null name with ERROR_SAVING.
	        		if (!"".equals(saveFilename)) saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	        		// A cancel that arrived before this point skips the build entirely.
	        		if (cancelled) {
		                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                this.broadcastError(null, playlist.getId());
	        		} else if (playlist != null) {
		        		Resources resources = this.getResources();
		        		if (resources != null) {
			        		// The new playlist takes its id and title from the constructor and its
			        		// description, image, link and date from the current playlist, then
			        		// gains tracks from the four parallel arrays.
			        		this.expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
			                if (this.expander != null) {
	
			            		String[] filenames = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypeResId);
	
			    	            newPlaylist = this.expander.setDescription(playlist.getDescription())
				            		                       .setImageUrl(playlist.getImageUrl())
				            		                       .setLink(playlist.getLink())
				            		                       .setPubDate(playlist.getPubDate())
				            		                       .addResourceTracks(filenames, titles, descriptions, trackTypes)
				            		                       .build();
			                }
		        		}
	        		}
	                
	        		// The status test stops a second cancellation broadcast when the check before
	        		// the build already sent one.
	        		if (this.status != PlaylistStatus.CANCELLED_EXPANDING && this.expander!=null && this.expander.isCancelled()) {
		                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                this.broadcastError(null, playlistId);
	        		} else if (newPlaylist != null) {
		                this.setStatus(PlaylistStatus.EXPANDED);
		                if (newPlaylist!=null) {
	
		                    // broadcast
		                	Intent bcastIntent = new Intent();
		                	bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Published before broadcasting, as after a load; this broadcast
		                	// carries only the playlist id.
		                	setCurrentPlaylist(newPlaylist);
		
		                	bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
			            	Podcast21231_PlaylistManager.this.sendBroadcast(bcastIntent);
		                }
		                // Saving moves the status on from EXPANDED to SAVING and then SAVED or
		                // ERROR_SAVING, each with its own broadcast.
		                if (saveAfterExpanding) {
		                	// re-cache new playlist as a BACKGROUND SERVICE            
                            savePlaylist(newPlaylist, saveFilename);
		                }
	        		} else if (!cancelled) {
		                // Reached when the build produced no playlist and no cancel was flagged;
		                // when cancelled is set, the cancellation error was already broadcast
		                // above.
		                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		                this.broadcastError(null, playlistId);
	        		}
        		} else {
	                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                this.broadcastError(null, null);
        		}
    			
    		} else if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.SAVE".equals(action)) {

    			// Writes whatever playlist was last published; if none was, savePlaylist reports
    			// ERROR_SAVING.
    			this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				
    		} else if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.CANCEL".equals(action)) {

    			// unimplemented - manager is stopped in onStartCommand()
    		}
    	}
    }
    
	/**
	 * Runs on the main thread as each intent arrives and before it is queued for the worker, which
	 * lets a CANCEL reach a load or expansion already under way through the volatile fields. The
	 * cancel intent itself is still handed on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		boolean cancelling = false;
		if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.CANCEL".equals(action)) {
    			cancelling = true;
    		}
		}
		if (cancelling) {
			cancelled = true;
			if (storage != null) {
				storage.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start id asks the service to stop regardless of other pending
			// starts.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
