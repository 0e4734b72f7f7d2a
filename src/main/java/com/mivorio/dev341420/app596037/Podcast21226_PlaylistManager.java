/*
 * An IntentService that loads a stored playlist, expands it with tracks read from resource string
 * arrays, and saves it, reporting each outcome by broadcast. onHandleIntent handles one action per
 * intent on the worker thread. loadPlaylist and savePlaylist each keep a new PlaylistStore in a
 * field, and expansion keeps a PlaylistExpander, so onStartCommand and onDestroy can flag them
 * cancelled. Status changes go through setStatus, which writes them to private shared preferences,
 * so the static readStatus, isLoading, isSaving and isExpanding can answer from any
 * ContextWrapper. The current playlist is a static field: a successful load or expand replaces it,
 * and expand and save both work from it, so one of those must have set it first.
 */
package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21226_PlaylistManager  extends IntentService
{
	/**
	 * Internal identifiers.
	 */
	private static final String SHARED_PREF_FILE_NAME = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager";
	
	/**
	 * Identifiers for broadcasts
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Carries the status field's name under EXTRA_STATUS, plus the filename or playlist id when
	 * the caller passes one that is not null.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.ERROR";

	/**
	 * Identifiers for intent actions
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.action.EXPAND";
	/**
	 * Acted on in onStartCommand on the main thread, so it can reach work already running in
	 * onHandleIntent on the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.action.CANCEL";

	/**
	 * Keys for extra info in intents
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * This and the next three name string array resources that are read only by the expand branch.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; a value of 0 or below turns off the age check in loadPlaylist, so any copy
	 * that loads counts as fresh.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Takes effect only together with a filename that is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds PlaylistStatus.name() as it stood when the broadcast was built.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS";
	
	/**
	 * If more than this number of milliseconds have elapsed since the playlist was last fetched then it is treated as stale.
	 * 
	 * The time of day at which the last fetch occurred isn't taken into account, just the time since the last fetch.
	 * 
	 * This number can be overridden by the caller through the max age extra of the load intent.
	 */
	private static final long DEFAULT_MAX_REFETCH_INTERVAL = (1L * DateUtils.DAY_IN_MILLIS);
	
	/**
	 * Key under which setStatus stores the enum name in the preferences file above; readStatus
	 * turns it back into an enum with valueOf.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * The playlist this class works with.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Objects used to load, save and expand the playlist.
	 */
	private volatile PlaylistStore playlistStore = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistExpander playlistExpander = null;
	
	
	/**
	 * Set when a cancel request has been received.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * The current status of the playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Default constructor.
	 */
	public Podcast21226_PlaylistManager()
	{
		// The name passed to IntentService is used for its worker thread.
		super("Podcast21226_PlaylistManager");
	}
	
	/**
	 * Static, so other classes in the package can read the playlist without binding; null until a
	 * load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	/**
	 * Returns a playlist only when the stored copy loads and is fresh. Otherwise it returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING. If the store reports cancelled,
	 * the status stays LOADING. The store is kept in a field so onStartCommand and
	 * onDestroy can cancel it.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		
		if( playlistStore != null )
		{
			try
			{
				// The clock is read before the load, so the age is measured from when this request
				// began, not from when the file finished reading.
				long now = System.currentTimeMillis();
				playlistStore.load( this, filename );
				
				if( (!playlistStore.isCancelled()) && (!playlistStore.hasFailed()) )
				{
					long lastFetch = playlistStore.timestamp;
					long timeSinceLastFetch = (now - lastFetch);
					
					// With the default of one day, a copy fetched 23 hours ago has an age inside
					// 0..maxAge and is FRESH, while one fetched 25 hours ago is STALE. A timestamp
					// in the future gives a negative age, which is also STALE unless maxAge is 0
					// or below.
					if( (maxAge <= 0) || ((timeSinceLastFetch >= 0) && (timeSinceLastFetch <= maxAge)) )
					{
						// The stored data becomes a Playlist only on the fresh path; a stale copy
						// is read but never converted.
						playlist = playlistStore.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if( playlistStore.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException e )
			{
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}

	
	/**
	 * Reads from preferences rather than the instance field, so it returns the last status written
	 * even after the service has stopped. It returns UNKNOWN when nothing has been stored, and
	 * valueOf throws IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
				
		SharedPreferences sp = context.getSharedPreferences( SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE );
		
		if( (sp != null) && (sp.contains( PREF_STATUS )) )
		{
			String n = sp.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
			s = PlaylistStatus.valueOf( n );
		}
		
		return s;	
	}
	

	/**
	 * Replaces the shared static playlist that later expand and save intents work from.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	

	/**
	 * Needs a playlist that is not null and a filename that is neither null nor empty; otherwise
	 * it goes straight to ERROR_SAVING and an error broadcast. On success SAVED is stored before
	 * the saved broadcast, so receivers that call readStatus see SAVED.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( (playlist != null) && (filename != null) && (!"".equals(filename)) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			// Replaces any load store in the field, so a later cancel or onDestroy acts on this
			// save store.
			playlistStore = new PlaylistStore( playlist );
			
			if( playlistStore != null )
			{
				try
				{
					playlistStore.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					
					// Broadcast that the playlist was saved
					Intent i = new Intent();
					i.setAction( BROADCAST_PLAYLIST_SAVED );
					i.addCategory( Intent.CATEGORY_DEFAULT );
					i.putExtra( EXTRA_FILENAME, filename );
					sendBroadcast( i );
				}
				catch( IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	
	/**
	 * commit writes the preference synchronously. Because this runs on the worker thread it does
	 * not hold up the UI, and the new value is on disk before any broadcast that follows.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		this.status = newStatus;
		
		// Save the status to shared prefs so it can be read with readStatus()
		SharedPreferences prefs = getSharedPreferences( SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE );
		
		if( prefs != null )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if( ed != null )
			{
				ed.putString( PREF_STATUS, newStatus.name() );
				ed.commit();
			}
		}
	}
	
	
	/**
	 * Sends the status field as it stands, so each caller sets the error status first; the
	 * filename and id are added only when they are not null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_STATUS, status.name() );
		
		if( filename != null )
		{
			i.putExtra( EXTRA_FILENAME, filename );
		}

		if( playlistId != null )
		{
			i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		sendBroadcast( i );
	}
	
	
	static boolean isExpanding( ContextWrapper wrapper )
	{
		boolean b = false;
		
		PlaylistStatus s = readStatus( wrapper );
		
		if( s == PlaylistStatus.EXPANDING )
		{
			b = true;
		}
		else
		{
			b = false;
		}
		
		return b;
	}
	
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading( ContextWrapper wrapper )
	{
		boolean b = false;
		
		PlaylistStatus s = readStatus( wrapper );
		
		if( (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING) )
		{
			b = true;
		}
		else
		{
			b = false;
		}
		
		return b;
	}
	
	
	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving( ContextWrapper wrapper )
	{
		boolean b = false;
		
		PlaylistStatus s = readStatus( wrapper );
		
		if( (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING) )
		{
			b = true;
		}
		else
		{
			b = false;
		}
		
		return b;
	}
	

	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	
	/**
	 * The store is flagged by setting its state field directly, while the expander is flagged
	 * through its own cancel method.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any pending or running tasks, unless a save is in progress.
		if( status != PlaylistStatus.SAVING )
		{
			if( (playlistStore != null) && ((playlistStore.isPending()) || (playlistStore.isRunning())) )
			{
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		
		if( (playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())) )
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * IntentService handles queued intents one at a time on its worker thread, so load, expand and
	 * save never run together within this service. A CANCEL intent reaches here only after
	 * onStartCommand has acted on it, so it does nothing.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			
			if( ACTION_LOAD.equals( action ) )
			{
				// LOADING is stored before the filename is checked, so a missing or empty filename
				// still passes through LOADING before ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_REFETCH_INTERVAL );
				
				if( (filename != null) && (!"".equals(filename)) )
				{
					Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillis );
					
					// Cancellation takes priority over the result: a flag on the service, on the
					// store, or on an expander left from an earlier expand reports
					// CANCELLED_LOADING even when a playlist was returned.
					if( cancelled || ( (playlistStore != null) && (playlistStore.isCancelled()) ) || ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else
					{
						if( loadedPlaylist != null )
						{
							if( loadedPlaylist != null )
							{
								// Broadcast the fact that a playlist was loaded
								Intent i = new Intent();
								i.setAction( BROADCAST_PLAYLIST_LOADED );
								i.addCategory( Intent.CATEGORY_DEFAULT );
								// The static playlist is replaced only on this success path;
								// stale, missing and failed loads leave the previous one in place.
								setCurrentPlaylist( loadedPlaylist );
								i.putExtra( EXTRA_FILENAME, filename );
								sendBroadcast( i );
							}
						}
						else
						{
							// No playlist was loaded; broadcast this along with the status
							Intent i = new Intent();
							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							i.addCategory( Intent.CATEGORY_DEFAULT );
							// At this point status holds the reason loadPlaylist stored.
							i.putExtra( EXTRA_STATUS, status.name() );
							i.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( i );
						}
						
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				// Stored first so isLoading and isSaving also report true for the whole expansion.
				setStatus( PlaylistStatus.EXPANDING );
				
				// Expands whatever the last load or expand left in the static field; if that is
				// null, the method ends in ERROR_EXPANDING with neither a filename nor an id.
				Playlist playlistToExpand = currentPlaylist;
				boolean saveExpandedPlaylist = false;
				
				if( playlistToExpand != null )
				{
					// The id is captured before expansion so failure broadcasts can still name the
					// source playlist.
					String expandedPlaylistId = playlistToExpand.getId();
					
					// Each resource id defaults to 0 when its extra is absent, and
					// Resources.getStringArray throws Resources.NotFoundException for an id it
					// cannot resolve.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descrsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs the flag extra set to true and a filename other than the empty
					// string.
					saveExpandedPlaylist = ((!"".equals(filename)) && (intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false )));
					Playlist expandedPlaylist = null;
					// Snapshot of the cancel flag. When it is already set nothing is built, and
					// the later checks skip their own broadcasts, so only one error is sent.
					boolean cancelledBeforeExpanding = cancelled;
					
					if( cancelledBeforeExpanding )
					{
						// Broadcast the fact that expansion didn't occur.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistToExpand.getId() );
					}
					else if( playlistToExpand != null )
					{
						Resources resources = getResources();
						
						if( resources != null )
						{
							// Stored in the field before the arrays are read, so a cancel that
							// arrives during expansion reaches this expander.
							playlistExpander = new PlaylistExpander( playlistToExpand.getId(), playlistToExpand.getTitle() );
							
							if( playlistExpander != null )
							{
								// Expand the playlist
								String[] filePaths = resources.getStringArray( filesResId );
								String[] episodeTitles = resources.getStringArray( titlesResId );
								String[] episodeDescrs = resources.getStringArray( descrsResId );
								String[] trackTypes = resources.getStringArray( typesResId );
								
								// Copies the source playlist's description, image URL, link and
								// publication date, appends the tracks from the four arrays, and
								// build returns the new playlist.
								expandedPlaylist = playlistExpander.setDescription( playlistToExpand.getDescription() )
								  .setImageUrl( playlistToExpand.getImageUrl() )
								  .setLink( playlistToExpand.getLink() )
								  .setPubDate( playlistToExpand.getPubDate() )
								  .addResourceTracks( filePaths, episodeTitles, episodeDescrs, trackTypes )
								  .build();
							}
						}
					}
					
					// A cancel that arrives during expansion is reported with the id captured
					// earlier, and any playlist that was built is discarded.
					if( (!cancelledBeforeExpanding) && (playlistExpander != null) && (playlistExpander.isCancelled()) )
					{
						// Broadcast the fact that expansion didn't occur.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, expandedPlaylistId );
					}
					else
					{
						if( expandedPlaylist != null )
						{
							setStatus( PlaylistStatus.EXPANDED );
							
							if( expandedPlaylist != null )
							{
								// Broadcast the fact that a playlist was expanded
								Intent i = new Intent();
								i.setAction( BROADCAST_PLAYLIST_EXPANDED );
								i.addCategory( Intent.CATEGORY_DEFAULT );
								// The expanded playlist replaces the static one before the
								// broadcast, so receivers that call getCurrentPlaylist see it.
								setCurrentPlaylist( expandedPlaylist );
								i.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.getId() );
								sendBroadcast( i );
							}
							
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							if( saveExpandedPlaylist )
							{
								savePlaylist( expandedPlaylist, filename );
							}
						}
						else if( !cancelledBeforeExpanding )
						{
							// Broadcast the fact that expansion didn't occur.
							setStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, expandedPlaylistId );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				// SAVING is stored here and again inside savePlaylist when its checks pass.
				setStatus( PlaylistStatus.SAVING );

				// Save the currentPlaylist
				Playlist playlistToSave = currentPlaylist;
				
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist( playlistToSave, filename );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread for each intent before it is queued, so a cancel flags the store and
	 * expander while onHandleIntent may still be busy. The cancel intent is still passed to the
	 * superclass, which queues it, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) )
		{
			cancelled = true;
			
			if( playlistStore != null )
			{
				playlistStore.state = TaskState.CANCELLED;
			}
			
			if( playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

}
