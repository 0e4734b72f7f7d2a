/*
 * Handles the same load, expand, save and cancel cycle as its sibling manager, but under the
 * Podcast21235 preference file and action prefix, so its persisted status and broadcasts are kept
 * apart from the other's, while extra keys share one common prefix. Requests run serially on the
 * IntentService worker thread; a LOAD publishes the playlist into a static field that EXPAND and
 * SAVE then read, and receivers fetch it from there after the broadcast. Each status change is
 * persisted so other components can poll progress through the static checks, and CANCEL is
 * intercepted in onStartCommand to flag the work in progress.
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

public class Podcast21235_PlaylistManager extends IntentService
{
    /**
     * Replaced by each load or save; volatile because the main thread reads it in onStartCommand
     * and onDestroy while the worker assigns it.
     */
    private volatile PlaylistStore			storage;
    /**
     * Remains set after an expansion completes, which is why a later LOAD in this instance also
     * tests whether it was cancelled.
     */
    private volatile PlaylistExpander   	expander;
    /**
     * Only onStartCommand sets this and nothing resets it, so once a CANCEL arrives each later
     * LOAD and EXPAND in this instance ends as cancelled; SAVE ignores it.
     */
    private volatile boolean				cancelled;
    /**
     * Mirrors the value last persisted by setStatus for use inside this instance; outside callers
     * go through loadStatus instead.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    /**
     * Held statically, so a playlist published by one instance is still there for the next one and
     * for other classes in the package.
     */
    private static Playlist currentPlaylist;
    
    public Podcast21235_PlaylistManager() 
    {
        super("Podcast21235_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() 
    { 
    	return currentPlaylist; 
    }
    
    /**
     * Only fresh data yields a playlist; in every other case null comes back and the status says
     * why. With maxAgeMillis 3600000 and a timestamp 5000000 ms old, the age exceeds the limit and
     * STALE is set; a timestamp ahead of the clock gives a negative age and is STALE too; a limit
     * of zero or below disables the age test.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
        Playlist playlist = null;

        this.storage = new PlaylistStore();
        if (storage != null) {
	        try {
	        	// Read before loading so the time the load itself takes is not added to the data's
	        	// age.
	        	long currentTime = System.currentTimeMillis();
	        	storage.load(this, filename);
	        	// Cancelled: returns null and leaves the status at LOADING.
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
	        	// Covers IOExceptions other than FileNotFoundException, which the earlier catch
	        	// handles because it is the more specific subclass.
	        	ioex.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return playlist;
    }

    /**
     * UNKNOWN when the key was never written; otherwise the stored name is turned back into a
     * constant, which works for anything setStatus wrote.
     */
    static PlaylistStatus loadStatus(ContextWrapper cw)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager", Context.MODE_PRIVATE);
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
     * Writes only with a playlist and a non-empty filename; a null playlist or missing name skips
     * the write and ends in ERROR_SAVING plus an error broadcast. A successful write sets SAVED
     * and broadcasts PLAYLIST_SAVED with the filename; an IOException is printed and also ends in
     * ERROR_SAVING.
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
	    	    	bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Keeps the field and the preference in step; commit is synchronous, so the new value is
     * visible to loadStatus as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) 
    { 
    	this.status = status; 
        
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString("STATUS", status.name());
            	editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so the caller must set the error status beforehand; the filename
     * and id extras appear only when given.
     */
    private void broadcastError(String filename, String playlistId) 
    { 
    	Intent bcastIntent = new Intent();
    	bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.ERROR");
    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", filename);
    	if (playlistId != null) bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	this.sendBroadcast(bcastIntent);	   	        		
    }

    /**
     * These checks read the persisted status rather than the field, so any component can call
     * them, and after the service stops they still return the last state written.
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
     * While SAVING the store is not touched; in other states a running or pending store gets
     * CANCELLED, and a running or pending expander is cancelled in every state.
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
     * Called serially on the IntentService worker thread, so only one LOAD, EXPAND or SAVE is ever
     * in progress per instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.LOAD".equals(action)) {

    			this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME");
				// Absent extra: the age limit is 86400000 ms, one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Any of three signs counts as cancelled: the instance flag, the store used
					// for this load, or an expander still held from a previous EXPAND.
					if (cancelled || (this.storage!=null && this.storage.isCancelled()) || (this.expander!=null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
                        if (playlist!=null) {


                            if (playlist!=null) {
                                // broadcast
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending because receivers only get the filename and
                                // must call getCurrentPlaylist to obtain the playlist.
                                setCurrentPlaylist(playlist);

                                bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", filename);
                                Podcast21235_PlaylistManager.this.sendBroadcast(bcastIntent);
                            }
                        } else {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// One of STALE, NOT_FOUND or ERROR_LOADING.
							bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS", this.status.name());
							bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", filename);
							Podcast21235_PlaylistManager.this.sendBroadcast(bcastIntent);
                        }
					}
				} else {
					// Reached for a null or empty filename; no store is created.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
    			
    		} else if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.EXPAND".equals(action)) {
    			
    			this.setStatus(PlaylistStatus.EXPANDING);
        		// Needs a playlist published by an earlier LOAD or EXPAND; without one,
        		// ERROR_EXPANDING is broadcast with no id.
        		Playlist playlist = Podcast21235_PlaylistManager.getCurrentPlaylist();
        		Playlist newPlaylist = null;
        		if (playlist != null) {
        			
	        		String playlistId = playlist.getId();
	        		// All four extras must hold string array resource ids; a missing one defaults
	        		// to 0, which names no resource.
	        		int filesResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descsResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypeResId = intent.getIntExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String saveFilename = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME");
	        		boolean saveAfterExpanding = false;
	        		// A null filename is not equal to the empty string, so the flag is still
	        		// honoured and the later savePlaylist call fails with ERROR_SAVING.
	        		if (!"".equals(saveFilename)) saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	        		// A cancel seen here means the expander is never built for this request.
	        		if (cancelled) {
		                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                this.broadcastError(null, playlist.getId());
	        		} else if (playlist != null) {
		        		Resources resources = this.getResources();
		        		if (resources != null) {
			        		// Id and title go in through the constructor; the chained setters copy
			        		// the remaining metadata, addResourceTracks supplies the tracks from
			        		// the four parallel arrays, and build returns the new playlist.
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
	                
	        		// Skipped when the earlier check already set CANCELLED_EXPANDING, so only one
	        		// cancellation error is broadcast.
	        		if (this.status != PlaylistStatus.CANCELLED_EXPANDING && this.expander!=null && this.expander.isCancelled()) {
		                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                this.broadcastError(null, playlistId);
	        		} else if (newPlaylist != null) {
		                this.setStatus(PlaylistStatus.EXPANDED);
		                if (newPlaylist!=null) {
	
		                    // broadcast
		                	Intent bcastIntent = new Intent();
		                	bcastIntent.setAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Publishing first lets receivers of the broadcast, which holds just
		                	// the id, read the new playlist.
		                	setCurrentPlaylist(newPlaylist);
		
		                	bcastIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
			            	Podcast21235_PlaylistManager.this.sendBroadcast(bcastIntent);
		                }
		                // After this the status goes from EXPANDED to SAVING, then to SAVED or
		                // ERROR_SAVING.
		                if (saveAfterExpanding) {
		                	// re-cache new playlist as a BACKGROUND SERVICE            
                            savePlaylist(newPlaylist, saveFilename);
		                }
	        		} else if (!cancelled) {
		                // Only when nothing was built and no cancel flag is set; a flagged cancel
		                // was already reported.
		                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		                this.broadcastError(null, playlistId);
	        		}
        		} else {
	                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                this.broadcastError(null, null);
        		}
    			
    		} else if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.SAVE".equals(action)) {

    			// Saves the last published playlist; with none, the result is ERROR_SAVING.
    			this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				
    		} else if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.CANCEL".equals(action)) {

    			// unimplemented - manager is stopped in onStartCommand()
    		}
    	}
    }
    
	/**
	 * Called on the main thread for every incoming intent before it is queued, so a CANCEL can set
	 * the volatile flags while the worker is still busy; the intent is then queued as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		boolean cancelling = false;
		if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.CANCEL".equals(action)) {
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
			// With no start id, the service is asked to stop whatever other starts are pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
