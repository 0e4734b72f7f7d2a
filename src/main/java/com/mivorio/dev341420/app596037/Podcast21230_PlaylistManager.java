package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND and SAVE intent one at a time on the IntentService worker thread, and
 * reports every outcome as a broadcast. Progress is also written to shared preferences, so other
 * components can poll it through the static status helpers.
 */
public class Podcast21230_PlaylistManager extends IntentService
{
	////////////////////////////////////////////////////////////
	// Constants

	private static final String BROADCAST_BASE =				"com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.";
	/**
	 * The broadcast and action names carry this podcast's number, so receivers of another playlist
	 * manager do not pick up these intents.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =	BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =		BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =	BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =		BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =				BROADCAST_BASE + "ERROR";

	private static final String ACTION_BASE =					"com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.action.";
	public static final String ACTION_CANCEL =					ACTION_BASE + "CANCEL";
	public static final String ACTION_EXPAND =					ACTION_BASE + "EXPAND";
	public static final String ACTION_LOAD =					ACTION_BASE + "LOAD";
	public static final String ACTION_SAVE =					ACTION_BASE + "SAVE";

	/**
	 * The extra keys have no podcast number, so the same keys work for every playlist manager.
	 */
	private static final String EXTRA_BASE =								"com.mivorio.dev341420.app596037.PlaylistManager.extra.";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =					EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =								EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID =							EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =					EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =							EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =					EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =								EXTRA_BASE + "STATUS";
	public static final String EXTRA_TITLES_RES_ID =						EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =					EXTRA_BASE + "TRACK_TYPES_RES_ID";

	/**
	 * Per-podcast preference file. The stored status outlives the service, so if the process ends
	 * mid-task it still holds the last status written.
	 */
	private static final String PREFERENCE_SET_NAME = "com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";


	////////////////////////////////////////////////////////////
	// Static fields

	private static Playlist currentPlaylist;


	////////////////////////////////////////////////////////////
	// Static methods

	static Playlist getCurrentPlaylist()
	{
		// The current playlist is static and survives between service instances. EXPAND and SAVE
		// work on it, so a LOAD or EXPAND has to set it first.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// Read the status of the Playlist Manager from preferences. If we weren't able to read the status then return UNKNOWN.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE_SET_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
		{
			// The stored string is always a name() written by setStatus.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These checks read the persisted status, not the instance field, so they work without a
	 * reference to a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	////////////////////////////////////////////////////////////
	// Instance fields

	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and a cancel must be seen by the running task.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	////////////////////////////////////////////////////////////
	// Constructor

	public Podcast21230_PlaylistManager()
	{
		super("Podcast21230_PlaylistManager");
	}


	////////////////////////////////////////////////////////////
	// Private methods

	private void broadcastError(String filename, String playlistId)
	{
		// The status extra comes from the field, so callers set the status before calling this.
		// The filename and playlist id are added only when non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves to the named file and broadcasts SAVED. A null playlist, a null or empty filename, or
	 * an IOException ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Save the playlist if we have one and we have a filename.
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Save the playlist.

			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistStore(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				
					// Broadcast that the playlist has been saved to a file.

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// We didn't save the playlist.

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// Save the status of the Playlist Manager to a shared preference.
		
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFERENCE_SET_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, status.name());
				// commit() writes synchronously, so a status read right after this call sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file opened and was fresh, and the status then tells why. If the
	 * open was cancelled, the status stays as the caller set it; if it failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maximumAgeMilliseconds)
	{
		// Load the playlist from a file. Only load if the file isn't too old.

		Playlist playlist = null;
		
		playlistFile = new PlaylistStore();

		if (playlistFile != null)
		{
			// FileNotFoundException is caught before IOException because it is a subclass. In the
			// other order a missing file would be reported as ERROR_LOADING.
			try
			{
				// Open the file.

				long currentTimeMilliseconds = System.currentTimeMillis();

				// The clock is read before opening, so time spent opening does not add to the
				// file's age.
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Load the playlist if it's not too old.

					long fileAgeMilliseconds = currentTimeMilliseconds - playlistFile.timestamp; 

					// A maximum of 0 or less turns the age check off. A negative age, from a
					// timestamp later than now, counts as stale. For example, with the one-day
					// default of 86400000 ms, a file 90000000 ms old is STALE.
					if (maximumAgeMilliseconds <= 0 || (fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= maximumAgeMilliseconds))
					{
						// Load the playlist from the file.

						playlist = playlistFile.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistFile.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}	


	////////////////////////////////////////////////////////////
	// Public methods

	@Override
	public void onCreate()
 	{
    	super.onCreate();
    }

	/**
	 * Cancels a running load or expand when the service is destroyed. The store is left alone
	 * while saving, so a write is not cut short.
	 */
	@Override
	public void onDestroy()
 	{
		// Mark the load or expand process (if there is one) as cancelled.
		
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
        	playlistFile.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent queuedIntent)
	{
		if (queuedIntent != null)
		{
        	final String action = queuedIntent.getAction();

    		if (ACTION_LOAD.equals(action))
    		{
    			// Broadcast with the result.
    			
    			setStatus(PlaylistStatus.LOADING);
    			
    			// If we have a filename and we can open it then read the playlist from it.
    			// Broadcast the result.
    			
				final String filename = queuedIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maximumAgeMilliseconds = queuedIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					// We have a filename to read. Read it and report result in broadcasts.

					Playlist playlist = loadPlaylist(filename, maximumAgeMilliseconds);

					// Checked before the result, so a cancelled load is reported as cancelled even
					// if a playlist was read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || expander != null && expander.isCancelled())
					{
						// Process was cancelled so report that instead of a result.
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
		    		else if (playlist != null)
					{
						if (playlist != null)
						{
		    		   		Intent broadcastIntent = new Intent();
		    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    		// The playlist is stored before the broadcast goes out, so receivers
		    	    		// can fetch it with getCurrentPlaylist.
		    	    		setCurrentPlaylist(playlist);
		    	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	    		sendBroadcast(broadcastIntent);
						}
					}
		    		else
					{
	    		   		Intent broadcastIntent = new Intent();
	    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		// Carries STALE, NOT_FOUND or ERROR_LOADING, so
	    	    		// receivers can tell why nothing loaded.
	    	    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	    		sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// We don't have a filename to read so we can't read the playlist.
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
    		}
    		else if (ACTION_EXPAND.equals(action))
    		{
    			// Broadcast with the result.
    			
   				setStatus(PlaylistStatus.EXPANDING);
    		
    			// Expand the current playlist. Save it if required. Broadcast the expanded playlist.
   				
				Playlist playlist = null;
				// Captured up front so both the cancellation and the error broadcasts can name the
				// playlist.
				String playlistId = null;

				final Playlist playlistToExpand = getCurrentPlaylist();
				
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.getId();
					
					// Each id defaults to 0 when its extra is missing, so callers pass all four.
					final int filesResId = queuedIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = queuedIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = queuedIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = queuedIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    		final String filename = queuedIntent.getStringExtra(EXTRA_FILENAME);
    	    		// Only an empty filename turns saving off here. A null one reaches
    	    		// savePlaylist, which then reports ERROR_SAVING.
    	    		final boolean saveAfterExpanding = !"".equals(filename) && queuedIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						// Process was cancelled so report that instead of a result.
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getTitle());

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlist = expander
									.setDescription(playlistToExpand.getDescription())
									.setImageUrl(playlistToExpand.getImageUrl())
									.setLink(playlistToExpand.getLink())
									.setPubDate(playlistToExpand.getPubDate())
									.addResourceTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Cancellation has already been reported.
					}
					else if (expander != null && expander.isCancelled())
					{
						// Process was cancelled so report that instead of a result.
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is broadcast before saving. A save then replaces the status
						// with SAVED or ERROR_SAVING and sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
		    		   		Intent broadcastIntent = new Intent();
		    	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
		    	    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
		    	    		sendBroadcast(broadcastIntent);
						}

						// Save the playlist if we have one and the caller has asked us to.

						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Broadcast the fact that we were unable to expand the playlist.
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no playlist to expand.
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			// Broadcast with the result.

    			setStatus(PlaylistStatus.SAVING);

    			// Save the current playlist.
    			
	    		savePlaylist(getCurrentPlaylist(), queuedIntent.getStringExtra(EXTRA_FILENAME));
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// Cancelling is handled in onStartCommand.
    		}
    	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a task already
     * running on the worker thread. The cancel intent is still passed on and queued, which is why
     * onHandleIntent has an empty branch for it.
     */
    @Override
    public int onStartCommand(Intent queuedIntent, int flags, int startId)
	{
		if (queuedIntent != null)
		{
			final String action = queuedIntent.getAction();

			// The cancelled flag is only ever set here and never cleared, so every later check in
			// this instance sees it.
			if (ACTION_CANCEL.equals(action))
			{
	    		// Cancel the load or expand process.
				// Don't broadcast anything in this case.

				cancelled = true;
    			if (playlistFile != null)
    			{
	    			playlistFile.state = TaskState.CANCELLED;
    			}

				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stop this service.
				
				stopSelf();
			}
		}
    	
    	return super.onStartCommand(queuedIntent, flags, startId);
    }
}
