/*
 * Shows a podcast's tracks in a list and drives playback, downloads and track info for them
 * through separate services. Playback and cache services are bound in onStart and released in
 * onStop, and four broadcast receivers are registered and unregistered in those same two calls, so
 * service events reach the screen only while it is started. The playlist comes either from the
 * playlist manager service, when the track resources can be expanded, or is built at once from
 * resource arrays. Each loaded or expanded playlist replaces playlist_, is synced with the
 * player's current track and state, and is pushed into the list adapter. Buttons and context-menu
 * items become intents started on the audio or cache service, or direct calls on the bound service
 * objects.
 */
package com.mivorio.dev341420.app596037;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * A list activity whose rows are playlist tracks; getListView and getListAdapter come from the
 * list base class, and onClick dispatches the transport controls by view id.
 */
public class Podcast21228
extends SherlockListActivity
implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; it gates the download entries that
	 * onCreateContextMenu offers for remote tracks that are not cached.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared across instances; used only in onCreate to pass a "gallery" lookup into the action
	 * bar setup.
	 */
	private static ThemeHelper themeHelper__ = new ThemeHelper();
	
	/**
	 * Keys in the activity's own preferences; saveListState writes all four, and updateList reads
	 * the index and top back to restore the scroll position.
	 */
	private static final String PREF_CURRENT_LIST_INDEX = "listIndex";    
	private static final String PREF_CURRENT_LIST_TOP = "listTop";
	private static final String PREF_CURRENT_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; id 0 is a
	 * separate case built by DialogFactory.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * -1 means the theme is not yet resolved; onCreate fills it once from MenuHelper, and it is
	 * then reused for styling and share titles.
	 */
	int themeId_ = -1;
	private ImageView backgroundImage_;
	/**
	 * Passed to bindService in bindAudioService and play, and to unbindService in onStop; it
	 * receives this activity when it is constructed.
	 */
	private ServiceConnection playerConnection_ = new PodcastPlayerConnection(this);
	private AudioServiceReceiver audioServiceReceiver_;
	/**
	 * Static nested receiver that keeps an explicit reference to the activity instead of an
	 * implicit outer one; it is registered in onStart and unregistered in onStop.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver(Podcast21228 activity) {
			podcast_ = activity;
		}
		final Podcast21228 podcast_;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every player broadcast is dropped unless the service's playlist matches this
			// screen's playlist, so events from another playlist never move this seek bar or
			// status text.
			if (!podcast_.isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
				
				// Rows draw their state indicator from the playlist and service state, so a full
				// data-set refresh is enough to show the new state.
				BaseAdapter adapter = (BaseAdapter)podcast_.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Force the state indicator to get refreshed.
				}
			} else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar_ is set to null in onStop; the position value drives both the bar's
				// progress and the formatted current-time label, so the two stay in step.
				if (podcast_.seekBar_ != null) {
					int position = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
					podcast_.seekBar_.setProgress(position);
					podcast_.setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
				// Goes through setStatusText, which also stores the text so onSaveInstanceState
				// keeps it across recreation.
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					podcast_.setStatusText(errorMessage);
				}
			}
		}
	}
	
	private PlaylistManagerReceiver playlistReceiver_;
	/**
	 * Handles results from the playlist manager service: a loaded or expanded playlist replaces
	 * playlist_, a missing one triggers an expansion, and an expansion error stops the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver(Podcast21228 activity) {
			podcast_ = activity;
		}
		final Podcast21228 podcast_;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist_ is replaced: the player takes the new playlist only if
				// it has none or if its playlist matches the old playlist_, so a player busy with
				// an unrelated playlist is left alone.
				boolean playIfSame = false;
				if (podcast_.audioService_ != null) {
					Playlist existingPlaylist = podcast_.audioService_.getPlaylist();
					if (existingPlaylist == null) {
						playIfSame = true;
					} else if (existingPlaylist.matches(podcast_.playlist_)) {
						playIfSame = true;
					}
				}
				
				// Read before the swap because getShuffleMode reads from playlist_; afterwards it
				// would return the new playlist's mode, and the user's modes would be lost.
				RepeatMode repeatMode = podcast_.getRepeatMode();
				ShuffleMode shuffleMode = podcast_.getShuffleMode();
				
				// The manager hands playlists over through a static holder rather than through the
				// intent; a null result leaves the current playlist and list untouched.
				Playlist newPlaylist = Podcast21228_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					podcast_.playlist_ = newPlaylist;
					podcast_.playlist_.setRepeatMode(repeatMode);
					podcast_.playlist_.setShuffleMode(shuffleMode);
					// The player's current track and state are copied onto the new playlist before
					// the list is rebuilt, so the row indicator shows the right track.
					podcast_.syncPlaylist(podcast_.playlist_);
					podcast_.updateList(podcast_.getListView());
					// Only the load path saves here; the expand path asks the manager to save
					// through SAVE_AFTER_EXPANDING in expandPlaylist.
					podcast_.savePlaylist();
					
					if (playIfSame) {
						podcast_.audioService_.setPlaylist(podcast_.playlist_);
						podcast_.audioService_.setPlayerType(2);
					}
					
					// Rebuilds the options menu so onPrepareOptionsMenu recomputes whether the
					// go-to-current-track item is visible for the new playlist.
					podcast_.invalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist came back, so one is built from the track resources instead;
				// its result arrives later as PLAYLIST_EXPANDED.
				podcast_.expandPlaylist();
			} else if ("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over rule as the loaded case, except that this path does not save and
				// always stops the refresh spinner that expandPlaylist started.
				boolean playIfSame = false;
				if (podcast_.audioService_ != null) {
					Playlist existingPlaylist = podcast_.audioService_.getPlaylist();
					if (existingPlaylist == null) {
						playIfSame = true;
					} else if (existingPlaylist.matches(podcast_.playlist_)) {
						playIfSame = true;
					}
				}
				
				RepeatMode repeatMode = podcast_.getRepeatMode();
				ShuffleMode shuffleMode = podcast_.getShuffleMode();
				
				Playlist newPlaylist = Podcast21228_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					podcast_.playlist_ = newPlaylist;
					podcast_.playlist_.setRepeatMode(repeatMode);
					podcast_.playlist_.setShuffleMode(shuffleMode);
					podcast_.syncPlaylist(podcast_.playlist_);
					podcast_.updateList(podcast_.getListView());
					
					if (playIfSame) {
						podcast_.audioService_.setPlaylist(podcast_.playlist_);
						podcast_.audioService_.setPlayerType(2);
					}
					
					podcast_.invalidateOptionsMenu();
				}
				// Stops the spinner even when no playlist was returned, so a failed expansion does
				// not leave it running.
				podcast_.stopRefreshAnimation();
			} else if ("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING gets handling, and it stops
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING: 
						podcast_.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver_;
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver(Podcast21228 activity) {
			podcast_ = activity;
		}
		final Podcast21228 podcast_;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(action)) { 
			} else if ("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	private AudioCacheServiceReceiver audioCacheReceiver_;
	/**
	 * Reacts to the cache service: refreshes rows when a download status changes, starts playback
	 * after an auto-play download, reports deletions and errors, and starts a cache sync once the
	 * cache file is loaded.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver(Podcast21228 activity) {
			podcast_ = activity;
		}
		final Podcast21228 podcast_;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				BaseAdapter adapter = (BaseAdapter)podcast_.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The remote URI of the finished item; indexOfUri returns -1 when the URI is not
				// in this playlist, and then the broadcast is ignored.
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					int index = -1;
					if (podcast_.playlist_ != null) {
						index = podcast_.playlist_.indexOfUri(fileName);
					}
					if (index != -1) {
						// See if we need to autoplay.
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
						// The auto-play flag travels with the download request; "download and
						// play" in the context menu sends true and "download only" sends false.
						if (autoPlay) {
							// When the service is bound it gets the playlist first, so the track
							// index in the play intent refers to this playlist; binding is then
							// requested in case it was not yet bound.
							if (podcast_.audioService_ != null) {
								podcast_.audioService_.setPlaylist(podcast_.playlist_);
								podcast_.audioService_.setPlayerType(2);
								podcast_.audioService_.setAutoPlay(true);
							}
							Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, podcast_, AudioService.class);
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
							podcast_.startService(playIntent);
							podcast_.bindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// A toast is shown only when the deleted URI belongs to this playlist, so
					// deletions made from other screens stay silent here.
					boolean deleted = false;
					if (podcast_.playlist_ != null) {
						int index = podcast_.playlist_.indexOfUri(fileName);
						if (index != -1) {
							deleted = true;
						}
					}
					if (deleted) {
						CharSequence text = podcast_.getText(R.string.downloaded_file_deleted);
						Toast.makeText(podcast_, text, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
				// Only the load of this screen's own cache file triggers a sync and a row refresh;
				// loads of other file names are ignored.
				if (fileName != null && fileName.equals(CACHE_FILE_NAME)) {
					podcast_.startCacheSync();
					BaseAdapter adapter = (BaseAdapter)podcast_.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				// Null or empty error messages are dropped, so no empty toast is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(podcast_,errorMessage,Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Starts as streaming and is reloaded from PodcastPreferences on every onStart, so changes
	 * made in the preferences screen take effect on return.
	 */
	private PlayMode playMode_ = PlayMode.STREAM;
	
	/**
	 * Stored in a named preferences file, not the activity preferences, so repeat mode survives
	 * separately from the list-position keys.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * playerBindRequested_ is set when bindService is called; bindAudioService skips binding while
	 * either flag is set, so a pending bind is not requested twice, and onStop clears both after
	 * unbinding.
	 */
	boolean playerBound_ = false;
	private boolean playerBindRequested_ = false;
	private ServiceConnection cacheConnection_ = new PodcastCacheConnection(this);
	/**
	 * Parcelable list view state: written in onSaveInstanceState, read back in
	 * onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState_;
	/**
	 * Guards for context-menu groups 1 to 3; while false, onContextItemSelected skips the
	 * setRingtone call for that group.
	 */
	private boolean ringtoneEnabled_ = false;
	private boolean notificationEnabled_ = false;
	private boolean alarmEnabled_ = false;
	/**
	 * shareEnabled_ adds the Share entry to each row's context menu; shareMenuEnabled_ decides
	 * whether the action-bar share item stays in the options menu.
	 */
	private boolean shareEnabled_ = true;
	private boolean shareMenuEnabled_ = false;
	boolean blinkVisible_ = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables such as PlayItemRunnable
	 * and ResetDialogRunnable run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	private ProgressTicker progressTicker_ = new ProgressTicker(new PodcastBlinkRunnable(this));
	Runnable updateRunnable_ = new PodcastProgressUpdater(this);
	SeekBar seekBar_;
	TextView currentTimeText_;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance_;
	/**
	 * Added to a list position to get a playlist index, so index = listOffset_ + position; with
	 * offset 0, the fourth row (position 3) is track 3.
	 */
	private int listOffset_;
	Playlist playlist_;
	AdapterSource cacheObserver_;
	/**
	 * When true, updateList may auto-play track 0 once a playlist and player are both present;
	 * onCreate resets it to false.
	 */
	boolean restorePending_;
	AudioService audioService_;
	TextView trackTitleText_;
	private MenuItem refreshMenuItem_;
	/**
	 * Volatile because it may be read and written from different threads; it holds the URL whose
	 * metadata last failed, and isNotLastBadHtml uses it to skip refetching that URL.
	 */
	volatile String lastBadHtml_;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation_ = -1;
	/**
	 * Same bound/requested pair as the player flags, for the audio cache service; audioCache_ is
	 * the bound cache and is null until it is connected.
	 */
	boolean cacheBound_;
	private boolean cacheBindRequested_;
	AudioCacheService audioCache_;

	/**
	 * Restores saved state, then either asks the playlist manager for the playlist or builds it
	 * directly; a manager that is already busy is left to deliver its result by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content view must be set first, since getListView and findViewById below depend on
		// it.
		setContentView(R.layout.audio_list);

		// Resolved only when still -1, so a theme already set on this instance is kept.
		if (themeId_ == -1) {
			themeId_ = MenuHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, themeHelper__.lookup(this, "gallery"));
			MenuHelper.applyTheme(this, actionBar, themeId_);
		}

		final ListView listView = getListView();
		// Long presses on rows reach onCreateContextMenu, which builds the per-track actions.
		registerForContextMenu(listView);

		backgroundImage_ = (ImageView)findViewById(R.id.background_image);  
		if (backgroundImage_ != null) {
			ImageHelper.loadImage(backgroundImage_, getResources(), R.drawable.podcast21228_background_image);
		}

        // Perform state restoration.
        boolean restoringTrackInfo = false;
        // Keys read here match the KEY_ constants written in onSaveInstanceState; they are spelled
        // as literals, so a renamed constant must also be changed here.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	restoringTrackInfo = showingTrackInfo;
        	
        	lastBadHtml_ = savedInstanceState.getString("LastBad7Html");
        	String restoredMessage = "got mLastBad7Html: " + lastBadHtml_;

        	// A saved item means the please-wait dialog was up when the activity was recreated, so
        	// restoringTrackInfo is set even if the info dialog itself was not showing.
        	selectedItem_ = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (selectedItem_ != null) {
        		restoringTrackInfo = true;
        	}

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	        	
        	statusText = savedInstanceState.getString("StatusText");
        	// The restored status is written back into the track title view right away.
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every create, so a recreated screen does not auto-play track 0 in updateList.
        restorePending_ = false;
        
        // Starts a load only when the manager is idle; otherwise the PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will deliver the playlist.
        if (!Podcast21228_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Determine if the playlist can be expanded from the track resources.
	        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21228_track_types, R.array.Podcast21228_track_files);
	        if (this.playlistExpandable) {
	        	needRefreshAction = true;
	        	// Max age is 1000 × 60 × 60 × 24 = 86,400,000 ms (one day) on a normal start, and
	        	// 0 when track info is showing or being restored; the value is passed to the
	        	// manager as MAX_AGE_MILLISECS.
	        	long maxAge = 0;
	        	if (!showingTrackInfo && !restoringTrackInfo) {
	        		maxAge = 1000L * 60L * 60L * 24L;
	        	}
        		this.loadPlaylist(maxAge);
	        } else {
	        	// Not expandable: read playlist info from resources.
            	this.playlist_ = new PlaylistExpander(this)
            		.setPath("Podcast21228/podcast_playlist_596037_341420_21228")
            		.setResources(this, 
            				R.array.Podcast21228_track_files, 
            				R.array.Podcast21228_track_titles, 
            				R.array.Podcast21228_track_descriptions, 
            				R.array.Podcast21228_track_types)
            		.setExpandMode(PlaylistExpandMode.MANUAL)
            		.setShuffleMode(getShuffleMode())
            		.setRepeatMode(RepeatMode.OFF)
            		.setDetailActivity("com.mivorio.dev341420.app596037.Podcast21228_Episode")
            		.build();
	    		this.updateList(listView);
	        }
        } else {
        	// On a fresh start while the manager is busy, expandability is worked out here; on
        	// recreation these flags came from the saved bundle.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21228_track_types, R.array.Podcast21228_track_files);
        		needRefreshAction = playlistExpandable; 
        	}
        	// If the options menu does not exist yet, startRefreshAnimation only sets
        	// startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
        	if (Podcast21228_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityTracker.attachLayout(this, layout);
		ActivityTheme.showLaunchNotice(this);
		
		// The current rotation is kept in lastRotation_; a null default display leaves it at -1.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation_ = display.getRotation();
		}
	}
	/**
	 * Last status line; saved as StatusText and reapplied in onCreate.
	 */
	private String statusText;
	
	/**
	 * Compared with the FILENAME extra of the cache LOADED broadcast to decide whether to start a
	 * cache sync.
	 */
	private static final String CACHE_FILE_NAME = "Podcast21228_cache.dat";
	/**
	 * The same file name is passed for LOAD, EXPAND and SAVE requests, so all three work on one
	 * stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Podcast21228_playlist.json"; 
	
	/**
	 * Gates playlist reloading in onRestart and saving in onStop; it is set in onCreate or
	 * restored from the bundle.
	 */
	private boolean playlistExpandable;
	
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task, and onStop
	 * cancels and clears it.
	 */
	CacheSyncTask cacheSyncTask_;

	/**
	 * Bundle keys written by onSaveInstanceState; onCreate reads the same names as literal
	 * strings.
	 */
	private static final String KEY_LIST_STATE = "listState";
	  
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
    /**
     * Track info texts filled by setTrackInfo or restored from the bundle; onPrepareDialog shows a
     * section only when its text is non-empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog's scroll view, saved on rotation and reapplied after
	 * layout by ScrollToPositionRunnable.
	 */
	int trackInfoScrollY;
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The tracker is notified before super, since super may finish the activity.
	 */
	@Override public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
    
	/**
	 * Transport buttons: play, pause and stop need a bound service; previous and next fall back to
	 * moving the local cursor when the player is not on this playlist.
	 */
	@Override public void onClick(View v) {
    	if (v == null) {
    		return;
    	}
    	switch (v.getId()) {
    	case R.id.play: 
    		// The service gets the playlist before the play intent, so the track index (the
    		// playlist's current index, or 0 without a playlist) refers to this list.
    		if (audioService_ != null) {
	    		audioService_.setPlaylist(playlist_);
	    		audioService_.setPlayerType(2);
		        Intent intent = new Intent(audioService_.getPlayAction(), null, this, audioService_.getClass());
		        int trackIndex = 0;
	    		if (playlist_ != null) {
		        	trackIndex = playlist_.getCurrentIndex();
	    		}
		        intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
		        intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
	    		startService(intent);
    		}
    		break;
    	case R.id.pause:
    		if (audioService_ != null) {
				Intent intent = new Intent(audioService_.getPauseAction(), null, this, audioService_.getClass());
				startService(intent);
    		}
    		break;
    	case R.id.stop:
    		if (audioService_ != null) {
				Intent intent = new Intent(audioService_.getStopAction(), null, this, audioService_.getClass());
				startService(intent);
    		}
    		break;
    	case R.id.prev:
    		// When the player is on this playlist the service moves; otherwise only playlist_'s
    		// current index moves and the rows are redrawn, without starting playback.
    		if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService_.getPreviousAction(), null, this, audioService_.getClass());
				startService(intent);
    		} else if (playlist_ != null) {
    			playlist_.previous();
    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Force the state indicator to get refreshed.
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
    		break;
    	case R.id.next:
    		if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService_.getNextAction(), null, this, audioService_.getClass());
				startService(intent);
    		} else if (playlist_ != null) {
    			playlist_.advance(AdvanceMode.MANUAL);
    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // Force the state indicator to get refreshed.
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
    		break;
    	case R.id.indicator_shuffle_box: {
    		// Toggles SEQUENTIAL and SHUFFLE; any other current mode becomes SEQUENTIAL. Only
    		// playlist_ is changed, so nothing happens without a playlist.
    		ShuffleMode mode = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
    		if (playlist_ != null) {
    			playlist_.setShuffleMode(mode);
    		}
    		break;
    	}
    	case R.id.indicator_repeat_box: {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast with the new mode at each
			// step.
			RepeatMode mode = getRepeatMode();
    		switch (mode) {
    		case OFF:
    			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    			break;
    		case ONE_TRACK:
    			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    			break;
    		default:
    			break;
    		}
    		break;
    	}
		}
	}

	/**
	 * A single toast is reused so quick taps replace its text instead of queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * A missing preference gives OFF; valueOf throws IllegalArgumentException if the stored name
	 * is not a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = (prefs != null) ? prefs.getString(PREF_REPEAT_MODE, null) : null;
		return (name != null) ? RepeatMode.valueOf(name) : RepeatMode.OFF;
	}

	/**
	 * Applies the mode to the service and the playlist when present, persists it with a
	 * synchronous commit, then shows the message if it is non-empty; the options-menu callers pass
	 * null, so they show no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService_ != null) {
			audioService_.setRepeatMode(repeatMode);
		}
		if (playlist_ != null) {
			playlist_.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			boolean show = message != null && message.length() > 0;
			if (show)
			{
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
        	}
		}
	}

	/**
	 * Each entry was added with the row position as its item id and the action as its group id, so
	 * the playlist index is id + listOffset_; for example, a long press on row 2 followed by Play
	 * gives group 15 and play(2).
	 */
	@Override public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId()) {
	    case -1:
	    	// This is just the main menu.
	    	handled = super.onContextItemSelected(item);
	    	break;
	    default:
		    int index = item.getItemId() + listOffset_;
		    handled = true;

		    switch (item.getGroupId()) {
		    case 1: // Ringtone
		    	// Groups 1 to 3 map to the RingtoneManager ringtone, notification and alarm types;
		    	// the work is done by setRingtone.
		    	if (ringtoneEnabled_) {
		    		setRingtone(index, RingtoneManager.TYPE_RINGTONE);
		    	}
		    	break;
		    case 2: // Notification
		    	if (notificationEnabled_) {
		    		setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
		    	}
		    	break;
		    case 3: // Alarm
		    	if (alarmEnabled_) {
		    		setRingtone(index, RingtoneManager.TYPE_ALARM);
		    	}
		    	break;
		    case 4: // Send
		    	// The share text comes from describeItem, with the app title as fallback; errors
		    	// show a toast and no chooser is started.
		    	if (shareEnabled_) {
		    		Intent intent = null;
		    		if (playlist_ != null) {
		    			AudioItem audioItem = playlist_.getItem(index);
		    			if (audioItem != null) {
		    				String shareText = describeItem(audioItem);
		    				if (shareText.length() == 0) {
		    					shareText = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId_));
		    				}
			    	    	intent = new Intent(Intent.ACTION_SEND);	    	
			    	    	intent.setType("text/plain");
			    	    	intent.putExtra(Intent.EXTRA_TEXT, shareText);
		    			} else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    			}
		    		} else {
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		if (intent != null) {
				    	startActivity(intent); // This handles actually sending the selected item.
		    		}
		    	}
		    	break;
	    	case 6: { // Track info
    			if (playlist_ != null) {
    	    		AudioItem audioItem = playlist_.getItem(index);
        			if (audioItem != null) {
        				audioItem.getTrackType().isLiveStream();
	        			// Saved before showDialog, because onPrepareDialog for the please-wait
	        			// dialog reads selectedItem_ to start the fetch.
	        			selectedItem_ = audioItem;
	        			showDialog(DIALOG_GETTING_TRACK_INFO);
    	    		}
    			}
			    break;
	    	}
			// Only remote, non-live items can be downloaded; a bound cache is called directly,
			// otherwise a DOWNLOAD intent starts the service with auto-play on, and the cache
			// receiver plays the track once it reports it as downloaded.
			case 11: // Download and play
				if (playlist_ != null) {
					final AudioItem selected = playlist_.getItem(index);
					if (selected != null) {
						if (selected.isRemote() && !selected.getTrackType().isLiveStream()) {
							if (audioCache_ != null) {
								String fromUri = selected.getUri();
								audioCache_.startDownload(fromUri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selected.getUri());
								intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			// Same as download-and-play, but with auto-play off, so the track is only stored.
			case 12: // Download only
				if (playlist_ != null) {
					final AudioItem selected = playlist_.getItem(index);
					if (selected != null) {
						if (selected.isRemote() && !selected.getTrackType().isLiveStream()) {
							if (audioCache_ != null) {
								String fromUri = selected.getUri();
								audioCache_.startDownload(fromUri, false, false);
							} else {						
								Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selected.getUri());
								intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache; without one nothing happens.
				if (playlist_ != null && audioCache_ != null) {
					AudioItem selected = playlist_.getItem(index);
					if (selected != null) {
						audioCache_.cancelDownload(selected.getUri());
					}
				}
				break;
			// Stream and Play both go through play, which resumes from any stored cache progress.
			case 14: // Stream
				play(index);
				break;
			case 15: // Play
				play(index);
				break;
			case 16: // Pause
				// Acts only when this row is the player's current track in a matching playlist, so
				// pausing another row cannot stop unrelated audio.
				if (audioService_ != null && playlist_ != null && playlist_.matches(audioService_.getPlaylist()) && playlist_.isCurrentIndex(index)) {
					audioService_.setPlayerType(2);
					audioService_.setAutoPlay(true);
					Intent intent = new Intent(audioService_.getPauseAction(), null, this, audioService_.getClass());
					startService(intent);
				}
	    		break;
			case 17: // Stop
				if (audioService_ != null && playlist_ != null && playlist_.matches(audioService_.getPlaylist()) && playlist_.isCurrentIndex(index)) {
					audioService_.setPlayerType(2);
					audioService_.setAutoPlay(true);
					Intent intent = new Intent(audioService_.getStopAction(), null, this, audioService_.getClass());
					startService(intent);
				}
	    		break;
			// On the playing track this seeks to 0 and resets the stored progress; on any other
			// row only the stored progress is reset, so the next play sends SEEK_TO 0.
			case 18: { // Rewind
				if (audioService_ != null && playlist_ != null) {
					boolean updateList = false;
					if (playlist_.matches(audioService_.getPlaylist()) && playlist_.isCurrentIndex(index)) {
						audioService_.setPlayerType(2);
						audioService_.setAutoPlay(true);
						audioService_.seekTo(0);
						if (audioCache_ != null) {
							audioCache_.setProgress(playlist_.getItemUri(index), 0);
						}
						updateList = true;
					} else if (audioCache_ != null) {
						audioCache_.setProgress(playlist_.getItemUri(index), 0);
						updateList = true;
					}
					if (updateList) {
		    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged(); // Force the state indicator to get refreshed.
						}
		    		}
				}
				break;
			}
			case 19: // Delete
				// Deletes the cached copy through the bound cache, or with a DELETE intent when
				// the cache is not bound; the DELETED broadcast then produces the toast.
				if (playlist_ != null) {
					final AudioItem selected = playlist_.getItem(index);
					if (selected != null) {
						if (audioCache_ != null) {
							audioCache_.deleteItem(selected.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selected.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
		    	// Unknown groups go to the base class, which still sets the returned value.
		    	handled = super.onContextItemSelected(item);
				break;
		    }
	    }
	    return handled;
	}

	/**
	 * Prefers the playlist's mode, then the service's, and defaults to SEQUENTIAL when neither
	 * exists.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist_ != null) {
				shuffleMode = playlist_.getShuffleMode();
			} else if (audioService_ != null) {
				shuffleMode = audioService_.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * Builds the per-track menu; every entry stores the row position as its id and the action as
     * its group, to match onContextItemSelected. Without a bound cache only the header and Share
     * are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int offset = info.position;
        int index = listOffset_ + offset;

        if (playlist_ != null) {
        	if (playlist_.isValidIndex(index)) {
        		AudioItem item = playlist_.getItem(index);
        		if (item != null) {
        			menu.setHeaderTitle(item.getTitle());
        		} else {
        			menu.setHeaderTitle(R.string.audio_context_menu_title);
        		}
        		
        		if (audioCache_ != null) {
		        	// Remote, non-local and not-yet-cached items get download, cancel and stream
		        	// choices; all other items fall to the play, pause, stop, rewind and delete
		        	// branch.
		        	if (item != null && item.isRemote() && !item.isLocal() && !audioCache_.isCached(item.getUri())) {
		        		if (downloadsEnabled) {
		        			boolean canDownload = false;
		        			{
		        				String fromUri = item.getUri();
		        				if (audioCache_ != null) {
									CacheState state = audioCache_.getStatus(fromUri);
									// Downloading is offered only when the item is not queued,
									// downloading, downloaded or playing.
									canDownload = state != CacheState.QUEUED && state != CacheState.DOWNLOADING 
											&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
		        				}
		        			}
		        			if (canDownload) {
		        				// Download-and-play is hidden while the item is streaming; plain
		        				// download is still offered.
		        				if (audioCache_.getStatus(item.getUri()) != CacheState.STREAMING) { // Not streaming, so it could be played directly.
			            			menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
		        				} 
		        				menu.add(12, info.position, 0, R.string.audio_context_menu_download);
		    	            }
		        		}

		        		boolean canCancelDownload = false;
	        			{
	        				String fromUri = item.getUri();
	        				canCancelDownload = audioCache_ != null && audioCache_.getStatus(fromUri) == CacheState.DOWNLOADING;
	        			}
		            	if (canCancelDownload) {
		            		menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
	    	    		}
		            	
		        		boolean canStream = false;
	        			{
	        				String fromUri = item.getUri();
	        				if (audioCache_ != null) {
								CacheState state = audioCache_.getStatus(fromUri);
								// Streaming is refused while streaming, downloading, downloaded or
								// playing; a QUEUED item, for example, may stream but not
								// download.
								canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING 
										&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	        				}
	        			}
		        		if (canStream) {
		        			menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
		        		}
		            	
		            	// True when this row is the current index of a playlist that matches the
		            	// player's, whether or not audio is sounding right now.
		            	boolean isOrWasCurrentlyPlaying = audioService_ != null && playlist_.matches(audioService_.getPlaylist()) && playlist_.isCurrentIndex(index); 
		        		if (isOrWasCurrentlyPlaying && audioService_.isPlaying()) {
		            		menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
		        		}
		        		// Stop and rewind use the live service state on the playing row; on other
		        		// rows, rewind is offered only when the cache stores progress above 0.
		        		if (isOrWasCurrentlyPlaying && (audioService_.isPlaying() || audioService_.isPaused())) {
		            		menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
							if (audioService_ != null && audioService_.getPosition() > 0) {
			            		menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
							}
		        		} else {
							if (audioCache_.getProgress(item.getUri()) > 0) {
			            		menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
							}
		        		}
		        	} else {
		        		boolean isOrWasCurrentlyPlaying = audioService_ != null && playlist_.matches(audioService_.getPlaylist()) && playlist_.isCurrentIndex(index); 
		        		// This branch reads the playlist's stored player state instead of querying
		        		// the service; Play is offered unless this row is current and Playing.
		        		PlayerState playerState = playlist_.getPlayerState();
		        		
		        		if (!isOrWasCurrentlyPlaying || playerState != PlayerState.Playing) {
		            		menu.add(15, info.position, 0, R.string.audio_context_menu_play);
		        		}
		        		if (isOrWasCurrentlyPlaying) {
		        			if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
			            		menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
		        			}
		        			if (playerState != PlayerState.Stopped) {
			            		menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
		        			}
		        			if (audioService_ != null && audioService_.getPosition() > 0) {
			            		menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
		        			}
		        		} else {
		        			if (audioCache_.getProgress(item.getUri()) > 0) {
		        				menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
		        			}
		        		}
		        		// Delete appears only when the cache reports the item as cached.
		        		boolean canDelete = item != null && audioCache_.isCached(item.getUri());
		        		if (canDelete) {
		            		menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
		        		}
		        	}
        			
        		}
        		// Share is added for every valid row, whether or not the cache is bound.
        		if (shareEnabled_) {
            		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        		}
        	}
        }
        return;
    }
	
	/**
	 * Activity-managed dialogs are created once per id and then reused, so content that changes is
	 * filled in by onPrepareDialog on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		case DIALOG_TRACK_INFO:		
			LayoutInflater li = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogDismissListener(this))
		    	.setOnCancelListener(new DialogCancelListener(this));
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Indeterminate wait dialog; cancelling it hands over to TaskCancelListener.
			ProgressDialog pleaseWaitDialog = new ProgressDialog(this);
			pleaseWaitDialog.setMessage(getString(R.string.getting_track_info));
			pleaseWaitDialog.setIndeterminate(true);
			pleaseWaitDialog.setOnCancelListener(new TaskCancelListener(this));
			dialog = pleaseWaitDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * The share item is removed unless shareMenuEnabled_ is set, and refresh is kept only when the
	 * playlist can be expanded; a refresh that began before the menu existed starts its spinner
	 * here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled_) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
		            shareActionProvider.setShareHistoryFileName("share_history.xml");
		            Intent shareIntent = createShareIntent();
		            shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu, true);
	
		if (needRefreshAction) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view; it
			// is null when the refresh item is removed.
			refreshMenuItem_ = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem_ = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running track-info task and drops references to the service, the selection and
	 * the background image's drawables.
	 */
	@Override protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		AudioService prevService = audioService_;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		selectedItem_ = null;
		audioService_ = null;
		
		if (backgroundImage_ != null) {
			backgroundImage_.setImageDrawable(null);
			backgroundImage_.setBackgroundDrawable(null);
			backgroundImage_ = null;
		}
	}
 
	/**
	 * Opens the episode screen for the tapped track without changing the playing item; the
	 * playlist is published through the manager's static holder before launch.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = listOffset_ + position;
		if (index >= 0) {
			// This doesn't count as playing it, so we don't
			// set the currently playing item.
			Intent intent = new Intent(this, Podcast21228_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast21228_PlaylistManager.setCurrentPlaylist(playlist_);
			ActivityTracker.execute(this, new DeferredStart(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the scroll position first, so updateList can restore it once the expanded
	 * playlist arrives.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService_ != null) {
				Intent stopIntent = new Intent(audioService_.getStopAction(), null, this, audioService_.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on: { // Shuffle on
			ShuffleMode mode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: { // Shuffle off
			ShuffleMode mode = ShuffleMode.SEQUENTIAL;
			break;
		}
		// Repeat entries apply only when a playlist exists and pass a null message, so no toast is
		// shown.
		case R.id.repeat_mode_off: // Repeat off
			if (playlist_ != null) {
				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single: // Repeat current track
			if (playlist_ != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all: // Repeat all
			if (playlist_ != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// Uses the same test as onPrepareOptionsMenu: a matching playlist and a current index
		// other than -1; otherwise it shows a toast.
		case R.id.goto_current_track: {
			boolean active = false;
			if (playlist_ != null && audioService_ != null) {
				active = playlist_.matches(audioService_.getPlaylist());
    			int currentTrack = playlist_.getCurrentIndex();
    			if (active && currentTrack != -1) {
					Intent gotoIntent = new Intent(this, Podcast21228_Episode.class);
					gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gotoIntent.putExtra("TRACK_INDEX", currentTrack);
					Podcast21228_PlaylistManager.setCurrentPlaylist(playlist_);
					startActivity(gotoIntent);
    			} else {
    				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
    				toast.show();
    			}
			} else {
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
			}
			handled = true;
			break;
		}
		}
		// Unhandled items go to MenuHelper's shared items first, then to the base class.
		if (!handled) {
			handled = MenuHelper.handleMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
	  
	/**
	 * Saves the list scroll position and the playlist state to preferences each time the screen
	 * leaves the foreground.
	 */
	@Override protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();
		
		saveListState();

		retainingInstance_ = false;
	}

	/**
	 * For the info dialog, shows the title (or a placeholder) and each artist, album, year,
	 * details and description section only when its text is non-empty; for the wait dialog, starts
	 * the matching background fetch.
	 */
	@Override protected void onPrepareDialog (int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// setTrackInfo always sets artist, album and year to "", so after a fetch these
				// three sections are hidden.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Scroll back to the previously shown content; posted so the scroll takes effect after layout.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToPositionRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			AudioItem selected = selectedItem_;
			if (selected != null) {
				// Live streams fetch stream metadata unless their URL is the last one that failed,
				// in which case empty metadata is posted at once and no request is made.
				if (selected.getTrackType().isLiveStream()) {
					boolean needToFetch = isNotLastBadHtml(selected.getUri());
					if (needToFetch) {
						selectedItem_ = selected;
						MetadataFetchTask2 fetchTask2 = new MetadataFetchTask2(new PlaybackErrorListener(this, selected));
						infoTask = fetchTask2;
						fetchTask2.execute(new String[]{selected.getUri()});
					} else {
						postMetadata(selected, TrackMetadata.empty());
					}
				} else {
					// Local file.
					selectedItem_ = selected;

					DownloadInfoCallback callback = new DownloadInfoCallback(this, selected);
					if (selected.isAsset()) {
						MetadataLoadTask loadTask = new MetadataLoadTask(callback);
						infoTask = loadTask;
						try {
		        			String fileName = selected.getUri();

		        			// A non-empty folder prefixes the asset name: folder "audio" and URI
		        			// "a.mp3" open "audio/a.mp3"; a null or empty folder leaves the name
		        			// as it is.
		        			String folder = playlist_.getFolder();
		        			if (folder != null && !"".equals(folder)) {
		        				fileName = folder + "/" + fileName;
		        			}

							loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							selectedItem_ = null;
							if (handler != null) {
								handler.post(new ResetDialogRunnable(this, selected));
							}
						}
					} else {
						// Non-asset local items are read by StreamTrackTask from their URI.
						StreamTrackTask streamTask = new StreamTrackTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{selected.getUri()});
					}
				}
			} else if (handler != null) {
				// Without a selected item there is nothing to fetch, so an error runnable is
				// posted instead.
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}
	
	/**
	 * Clears the pending task and selection before posting, so onSaveInstanceState no longer
	 * records a fetch in progress.
	 */
	void postMetadata(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		selectedItem_ = null;
		if (handler != null) {
			handler.post(new PlayItemRunnable(this, item, metadata)); 
		}
	}
	
	/**
	 * Non-empty metadata adds the song title after two line breaks (item "Show", song "Song" gives
	 * "Show", a blank line, then "Song") and builds a details block: online if the stream status
	 * is non-zero, then the listener counts and bitrate, one per line.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Compared by identity, so only the shared empty instance is treated as no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStreamStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
				.append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
				.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * False when the cache is unbound or the URI is null or empty; otherwise it checks that the
	 * cache's file path exists on disk.
	 */
	boolean isCachedFileAvailable(String uri) {
		return audioCache_ != null && uri != null && uri.length() > 0 && new File(audioCache_.getFilePath(uri)).exists();
	}
	
	/**
	 * The go-to-current-track item is shown only when the player's playlist matches this one and a
	 * current index is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
			boolean active = false;
			if (playlist_ != null && audioService_ != null) {
				active = playlist_.matches(audioService_.getPlaylist());
    			int currentTrack = playlist_.getCurrentIndex();
    			if (active && currentTrack != -1) {
    				gotoCurrentTrack.setVisible(true);
    			} else {
    				gotoCurrentTrack.setVisible(false);
    			}
			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only expandable playlists are refreshed: EXPANDED re-expands, SAVED reloads with a one-day
	 * max age (86,400,000 ms), and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Podcast21228_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); 
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		// The list state is only kept here; it is applied in onResume, once the list exists.
		super.onRestoreInstanceState(outState);
		listState_ = outState.getParcelable(KEY_LIST_STATE);
	}

	@Override protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so later resumes keep the user's current scroll.
		if (listState_ != null) {
			getListView().onRestoreInstanceState(listState_);
			listState_ = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override public Object onRetainNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause clears it again.
		retainingInstance_ = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * The selected item is saved only while a fetch is pending, so its presence in onCreate means
	 * the wait dialog was up; the scroll offset is saved only while the info dialog is showing.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState_ = getListView().onSaveInstanceState();
		outState.putParcelable(KEY_LIST_STATE, listState_);

		if (selectedItem_ != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, selectedItem_);
		}  

		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml_);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        	}
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player and cache services and registers the four receivers; each step is guarded
	 * by a flag or a null check, so repeated starts do not bind or register twice.
	 */
	@Override protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		
		MenuHelper.styleActionBar(getSupportActionBar(),themeId_);
		
		playMode_ = PodcastPreferences.getDefaultPlayMode(this);
		
		bindAudioService();
		
		// Binding needs both flags clear; the requested flag is set before bindService so a second
		// start does not bind again.
		if (!cacheBound_ && !cacheBindRequested_) {
			cacheBindRequested_ = true;
	        Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this, AudioCacheService.class);
	        bindService(intent, cacheConnection_, BIND_AUTO_CREATE);
		}
        
        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, keeping the two calls paired.
        if (audioCacheReceiver_ == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioCacheReceiver_ = new AudioCacheServiceReceiver(this);
        	if (audioCacheReceiver_ != null) {
        		registerReceiver(audioCacheReceiver_, filter);
        	}
        }

        
        if (audioServiceReceiver_ == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver_ = new AudioServiceReceiver(this);
        	if (audioServiceReceiver_ != null) {
        		registerReceiver(audioServiceReceiver_, filter);
        	}
        }
        
        if (ringtoneReceiver_ == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver_ = new SetRingtoneReceiver(this);
        	if (ringtoneReceiver_ != null) {
        		registerReceiver(ringtoneReceiver_, filter);
        	}
        }
        
        if (playlistReceiver_ == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver_ = new PlaylistManagerReceiver(this);
        	if (playlistReceiver_ != null) {
        		registerReceiver(playlistReceiver_, filter);
        	}
        }
	}

	/**
	 * Does nothing while bound or while a bind is pending; it is called from onStart and after an
	 * auto-play download finishes.
	 */
	final void bindAudioService() {
    	if (!playerBound_ && !playerBindRequested_) {
    		playerBindRequested_ = true;
			Intent service = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
            bindService(service, playerConnection_, BIND_AUTO_CREATE);
    	}
	}
	
	/**
	 * Moves the playlist to the index, hands the playlist to a bound service, and starts PLAY with
	 * that index; the item is taken from the list adapter, so updateList must already have set it.
	 */
	void play(int index) {
		if (playlist_ != null) {
			playlist_.setCurrentIndex(index);
		}
		AudioItem selected = (AudioItem) getListAdapter().getItem(index);
		if (selected != null && audioService_ != null) {
			audioService_.setPlaylist(playlist_);
    		audioService_.setPlayerType(2);
			audioService_.setAutoPlay(true);
			Intent service = new Intent(audioService_.getPlayAction(), null, this, audioService_.getClass());
			service.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", index);
			if (audioCache_ != null) {
				// Stored progress of 0 or more is sent as SEEK_TO, so a rewound track restarts at
				// 0; negative values leave the extra out.
				int seekTo = audioCache_.getProgress(selected.getUri());
				if (seekTo >= 0) {
					service.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
				}
			}
            startService(service);
            // Cleared so getTrackTitleText looks the view up again next time.
            trackTitleText_ = null;
			// If not yet bound, binds with the same play intent and marks the bind as requested,
			// so onStop will unbind it.
			if (!playerBound_) {
				playerBindRequested_ = true;
	        	bindService(service, playerConnection_, BIND_AUTO_CREATE);			      
			}
		}
	}
	
	/**
	 * The first call creates the adapter; later calls swap in the new playlist and, when bound,
	 * the cache; the saved scroll position is then restored, defaulting to the top.
	 */
	private void updateList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PodcastListAdapter(this, playlist_, audioCache_, R.layout.podcast_list_row_podcast21228));
			} else {
				PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist_);
					if (audioCache_ != null) {
						adapter.setAdapterSource(audioCache_);
					}
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(PREF_CURRENT_LIST_INDEX, 0);
				int top = prefs.getInt(PREF_CURRENT_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (restorePending_ && playlist_ != null && audioService_ != null) {
				boolean active = playlist_.matches(audioService_.getPlaylist());
				// Reads as isStopped() || (isPaused() && !active): a stopped player, or one paused
				// on another playlist, auto-plays track 0 once, then the pending flag is cleared.
				if (audioService_.isStopped() || audioService_.isPaused() && !active) {
					play(0);
				}
				restorePending_ = false;
			}
		}
	}
	
	/**
	 * Stores the first visible row and its top offset in pixels, which can be negative; row 5 with
	 * top −20 is restored by setSelectionFromTop(5, −20) at the same pixel position.
	 */
	private void saveListState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_CURRENT_LIST_INDEX, index);    
				editor.putInt(PREF_CURRENT_LIST_TOP, top);
				if (playlist_ != null) {
					editor.putString(PREF_CURRENT_PLAYER_STATE, playlist_.getPlayerState().name());
					editor.putInt(PREF_CURRENT_TRACK, playlist_.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Asks the manager to load the stored playlist file no older than maxAgeMillis; the result
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.action.LOAD", null, this, Podcast21228_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Publishes a placeholder playlist carrying the path, modes and detail activity, then sends
	 * the resource array ids so the manager can fill it and save the result; the spinner runs
	 * until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21228_PlaylistManager.class);
		Playlist fakePlaylist = new PlaylistExpander(this)
    		.setPath("Podcast21228/podcast_playlist_596037_341420_21228")
    		.setExpandMode(PlaylistExpandMode.MANUAL)
    		.setShuffleMode(getShuffleMode())
    		.setRepeatMode(RepeatMode.OFF)
    		.setDetailActivity("com.mivorio.dev341420.app596037.Podcast21228_Episode")
    		.build();
		if (fakePlaylist != null) {
			Podcast21228_PlaylistManager.setCurrentPlaylist(fakePlaylist);
			intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21228_track_files);
			intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21228_track_titles);
			intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21228_track_descriptions);
			intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21228_track_types);
			intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
			intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startRefreshAnimation();
		} else {
			// If no placeholder could be built, the user is told and the list is redrawn with the
			// existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}
	
	boolean showingTrackInfo;
    TrackInfoTask infoTask;
    AudioItem selectedItem_;
    private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True when the service's playlist matches this one; it does not check whether audio is
	 * actually sounding.
	 */
	final boolean isPlaylistPlaying() {
		return audioService_ != null && playlist_ != null && playlist_.matches(audioService_.getPlaylist());
	}

	/**
	 * While the service is active, the text is the now-playing description (unless it equals the
	 * no-track string), followed by a space and the playing URI; otherwise the current playlist
	 * item is described; an empty result falls back to the app title.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if (this.audioService_ != null && this.audioService_.isActive()) {
		    String description = this.audioService_.getNowPlayingText();
			if (description != null && description.length() > 0) {
			    if (!description.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, description);
			    }
			}
		    
			AudioItem playing = this.audioService_.getCurrentItem();
			if (playing != null) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += playing.getUri();
			}
		} else if (playlist_ != null && playlist_.getCurrentIndex() != -1) {
			shareText = describeItem(playlist_.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId_));
		}
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}
	
	/**
	 * Builds "title (name, artist, date) URI", where name holds getArtist and artist holds
	 * getAlbum; missing parts are skipped, so title "Ep 1" with only a name "Host" gives "Ep 1
	 * (Host) " plus the URI. Without a title only the URI is used, and the result is always
	 * wrapped in the listening-to string.
	 */
	private String describeItem(AudioItem item) {
	    String description = "";
	    if (item != null) {
	    	String title = item.getTitle();
	    	if (title != null && title.length() > 0) {
	    		
				String name = item.getArtist();
				String artist = item.getAlbum();
				String date = item.getDate();
				
				boolean hasName = name != null && name.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasName || hasArtist || hasDate) {
					title += " (";
					if (hasName) {
						title += name;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and formatted as an
							// abbreviated date in the device locale.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
	    		
				// The title is non-empty here, so a space always separates it from the URI.
				if (title.length() > 0) {
					title += " ";
				}
				title += item.getUri();
				
	    		description += title;
	    	} else {
	    		String url = item.getUri();
	    		if (url != null && url.length() > 0) {
	    			description += item.getUri();
	    		}
	    	}
	    }
	    return getString(R.string.listening_to, description);
	}
    
	/**
	 * The manager reads the playlist from its static holder, so it is published before the SAVE
	 * request starts.
	 */
	final void savePlaylist() {
    	Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21228.PlaylistManager.action.SAVE", null, this, Podcast21228_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    	Podcast21228_PlaylistManager.setCurrentPlaylist(playlist_);
    	startService(intent);
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu; until then the request is kept in
	 * startProgressWhenReady, which is also saved across recreation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem_ != null) {
			refreshMenuItem_.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clearing startProgressWhenReady here stops a deferred spinner from starting when the menu is
	 * built later.
	 */
	final void stopRefreshAnimation() {
		if (refreshMenuItem_ != null) { 
			refreshMenuItem_.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Cancels any running sync before starting a new one, so only the latest sync runs.
	 */
	void startCacheSync() {
		if (cacheSyncTask_ != null) {
			cacheSyncTask_.cancel(true);
		}
		cacheSyncTask_ = new CacheSyncTask(this);
		if (cacheSyncTask_ != null) {
			cacheSyncTask_.execute(new Void[0]);
		}
	}
	
	/**
	 * When the player's playlist is a different object, it is left alone unless it matches the new
	 * one; in that case the player's track is located in the new playlist by the player's index,
	 * then by item, then by URI. The player's state is copied over and the new playlist is handed
	 * to the service.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService_ != null && newPlaylist != null) {
			Playlist activePlaylist = audioService_.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				// Compared against playlist_, which the receivers have already set to newPlaylist
				// before calling this method.
				if (!activePlaylist.equals((Object)playlist_)) {
					if (!activePlaylist.matches(newPlaylist)) {
						// Different playlists, so do not attempt to modify the player's copy.
						return;
					}
					// Same track library: locate the item the player is on.
					int trackId = activePlaylist.getCurrentIndex();
					
					// The player's index is trusted only if its item is the one actually playing;
					// otherwise, for example, a track found at position 7 in the new list is used
					// even if the player was at index 4.
					if (trackId == -1 || !AudioItem.isSameItem(activePlaylist.getItem(trackId), audioService_.getCurrentItem())) {
						AudioItem activeTrack = audioService_.getCurrentItem();
						if (activeTrack != null) {
							trackId = newPlaylist.indexOf(activeTrack);
							if (trackId == -1) {
								trackId = newPlaylist.indexOfUri(activeTrack.getUri());
							}
						} else {
							trackId = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackId)) {
						newPlaylist.setCurrentIndex(trackId);
					}
				}
				// Take over the player's state.
				newPlaylist.setPlayerState(audioService_.getState());
			}
			audioService_.setPlaylist(newPlaylist);
			audioService_.setPlayerType(2);
		}
	}
	
    /**
     * Looked up lazily and cached; play and onStop clear the cache so the next call searches
     * again.
     */
    private TextView getTrackTitleText() {
        if (trackTitleText_ == null) {
      	  trackTitleText_ = (TextView)findViewById(R.id.track_title);
        }
        return trackTitleText_;
	}
	
    /**
     * The text is stored even if the view is missing, so it is still saved in onSaveInstanceState.
     */
    private void setStatusText(String text) {
		statusText = text;
    	getTrackTitleText();
		if (trackTitleText_ != null) {
			trackTitleText_.setText(text);
		}
    }
	
	/**
	 * Only the ringtone, notification and alarm types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName = null;
	    switch (ringtoneType) {
	    case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
	    case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
	    case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
	    default:
	    	throw new IllegalArgumentException("Invalid type: " + ringtoneType); 
	    }
	    return typeName;
	}

	private TextView getCurrentTimeText() {
		if (currentTimeText_ == null) {
			currentTimeText_ = (TextView)findViewById(R.id.time_current);
		}
		return currentTimeText_;
	}
	
	/**
	 * Uses the lazily cached time label; does nothing if the layout has no such view.
	 */
	void setCurrentTimeText(String text) {
		getCurrentTimeText();
		if (currentTimeText_ != null) {
			currentTimeText_.setText(text);
		}
	}
	
	/**
	 * Needs mounted external storage, a valid index and a non-live track; on success the work goes
	 * to SetRingtoneService and the method returns without a toast, while every failure ends in
	 * one toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		String toast = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selected = null;
			if (playlist_ != null) {
				if (playlist_.isValidIndex(trackIndex)) {
					selected = playlist_.getItem(trackIndex);
				}
				if (selected != null) {
					if (selected.getTrackType().isLiveStream()) {
						// Do not allow setting of streaming track as ringtone.
						toast = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
					} else {
						TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// Counts as a phone unless TelephonyManager reports no phone type; a null
						// manager also counts as a phone. Without a phone only the ringtone type
						// is refused; notifications and alarms are still allowed.
						boolean isCellPhone = !(phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
							
					    if (!isCellPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					    	toast = getString(R.string.unable_to_set_ringtone_on_wifi);
					    } else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", selected);
							intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER", playlist_.getFolder()); 
							intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
							return;
					    }
					}
				} else {
					toast = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				toast = getString(R.string.error_no_playlist);
			}
		} else {
			toast = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
		}
		
		if (toast != null && toast.length() > 0) {
			Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A null URL gives false, so no metadata fetch is started for it.
	 */
	private boolean isNotLastBadHtml(String url) {
		boolean notLastBadHtml = url != null && !url.equals(lastBadHtml_);
		return notLastBadHtml;
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the sync, unbinds both services, unregisters all four receivers and stops the spinner,
	 * undoing onStart.
	 */
	@Override protected void onStop() {
		super.onStop();
		
		if (playlistExpandable 
				&& !Podcast21228_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask_ != null) {
			cacheSyncTask_.cancel(true);
			cacheSyncTask_ = null;
		}
		
		// Unbinds when bound or only requested, since a pending bind is already registered with
		// the system and must still be released.
		if (playerBound_ || playerBindRequested_) {
			this.unbindService(playerConnection_);
			playerBound_ = false;
			playerBindRequested_ = false;
		}
		
		PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
		if (adapter != null) {
			// Detaches the cache from the adapter so the stopped screen holds no reference to the
			// unbound service.
			adapter.setAdapterSource(null); // Purge unnecessary references.
		}
		
		if (cacheBound_ || cacheBindRequested_) {
			this.unbindService(cacheConnection_);
			cacheBound_ = false;
			cacheBindRequested_ = false;
		}
		
		if (audioCacheReceiver_ != null) {
			unregisterReceiver(audioCacheReceiver_);
			audioCacheReceiver_ = null;
		}
		
		if (audioServiceReceiver_ != null) {
			unregisterReceiver(audioServiceReceiver_);
			audioServiceReceiver_ = null;
		}
		
		if (ringtoneReceiver_ != null) {
			unregisterReceiver(ringtoneReceiver_);
			ringtoneReceiver_ = null;
		}
		
		if (playlistReceiver_ != null) {
			unregisterReceiver(playlistReceiver_);
			playlistReceiver_ = null;
		}
		
		trackTitleText_ = null;
		seekBar_ = null;

		stopRefreshAnimation();
		
		ActivityTracker.onStop(this);
	}
	

	@Override protected void onUserLeaveHint() {
		AudioService service = audioService_;
	}
}
