/*
 * Shows a podcast playlist as a list and lets the user play, download, share or set tracks as
 * ringtones, keeping the list in step with a bound audio player service and a bound audio cache
 * service. onCreate builds the playlist from resource arrays, or asks the playlist manager service
 * to load or expand it; onStart binds both services and registers the four receivers; onStop
 * saves, unbinds and unregisters. Results arrive asynchronously through those receivers and
 * PlayerServiceConnection, which write the package-visible fields playlist, audioService and
 * cacheCleanupTask and call back into refreshList, syncServicePlaylist and the refresh-progress
 * methods. Context menu items carry the list position as item id and the chosen action as group
 * id.
 */
package com.mivorio.dev341420.app596037;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.os.IBinder;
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
import android.widget.ListAdapter;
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

public class Podcast21231 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Gates the download entries in the context menu.
	 */
	private static boolean downloadsEnabled = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
    private View trackInfoView;
    private Podcast21231$AudioCacheServiceReceiver cacheReceiver;
    private Podcast21231$AudioServiceReceiver playbackReceiver;
    Playlist playlist;
    AdapterSource adapterSource;
    private Podcast21231$SetRingtoneReceiver ringtoneReceiver;
    private Podcast21231$PlaylistManagerReceiver playlistReceiver;
    private ImageView backgroundImage;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode so repeated taps change its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    SeekBar seekBar;
	TextView currentTimeView;
    /**
     * Set when a bind to the player service has been asked for, before the connection arrives;
     * with serviceBound it prevents a second bind and tells onStop to unbind.
     */
    private boolean bindRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Sets audioService and serviceBound when the player service connects.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection2(this);
    private ProgressTicker playbackStateHandler = new ProgressTicker(new BlinkRunnable(this));
    Runnable scrollRunnable = new ProgressUpdater(this);
	AudioService audioService;
	boolean serviceBound = false;
	boolean cacheServiceBound;
	AudioCacheService audioCache;
	private boolean cacheServiceBinding;
	/**
	 * URL compared by isNewTrack; a stream URL equal to it is not fetched again. Saved and
	 * restored under the LastBad7Html key.
	 */
	volatile String lastHtml;
	CacheCleanupTask cacheCleanupTask;
	/**
	 * Added to each list position to get a playlist index, in item clicks and in both context menu
	 * callbacks.
	 */
	private int listOffset;
	private boolean needRefreshAction;
	/**
	 * The refresh action's menu item, or null before the options menu exists or when the playlist
	 * is not expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * shows it once the item is there. Saved across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * True when the playlist is built by the playlist manager; decides the load path in onCreate,
	 * reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private String statusText;
	private TextView titleView;
	/**
	 * When true, the next refreshList with a bound service may start track 0; onCreate sets it to
	 * false.
	 */
	boolean pendingSync;
	private boolean retainingConfig;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;
	/**
	 * True while the track info dialog (id 2) is shown; its text fields below are saved and
	 * restored with the instance state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, saved only while that dialog shows.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose metadata is being fetched for the progress dialog (id 3); cleared when a fetch is
	 * scheduled or fails.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch, cancelled in onDestroy.
	 */
	TrackInfoTask currentFetchTask;
	/**
	 * -1 means the theme id is not looked up yet; onCreate fills it once.
	 */
	int themeId = -1;

    /**
     * Builds the listening_to text: the title, then in parentheses whichever of artist, album and
     * date exist, joined by commas, then the URI. Example: title "Ep 1", artist "Ann", no album, a
     * date gives "Ep 1 (Ann, <short date>) <uri>". With no title only the URI is used, or an empty
     * string if that is null too; a null item gives listening_to with empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
        	text = item.getTitle();
	        if (text != null && text.length() > 0) {
	            final String artist = item.getArtist();
	            final String album = item.getAlbum();
	            final String date = item.getDate();
	            final boolean hasArtist = artist != null && artist.length() > 0;
	            final boolean hasAlbum = album != null && album.length() > 0;
	            final boolean hasDate = date != null && date.length() > 0;
	            if (hasArtist || hasAlbum || hasDate) {
	                text += " (";
	                
	                if (hasArtist) {
		                text += artist;
	                	if (hasAlbum) {
	                		text += ", " + album;
	                	}
		                if (hasDate) {
		                	// DateParser turns the stored date string into a Date, and the
		                	// formatted result shows the date with an abbreviated month.
		                	text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
		                }
	                } else if(hasAlbum) {
		                text += album;
	                	
		                if (hasDate) {
		                	text += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
		                }
	                } else if(hasDate) {
	                	text += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
	                }
	                text += ")";
	            }
	            if (text.length() > 0) {
	            	text += " ";
	            }
	            text += item.getUri();
	        } else {
                text = item.getUri();
                if(text == null || text.length() <= 0) {
                    text = "";
                }
        	}
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Checks in order: external storage mounted, playlist present, position valid, item not a live
     * stream, and a phone for the ringtone type; each failure ends in a toast instead of the
     * service request.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (playlist != null) {
	        	AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	        	if (item != null) {
	        		if (item.getTrackType().isLiveStream()) {
	        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
	        		} else {
	            		TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	            		// A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE
	            		// blocks, and only for the ringtone type, so notification and alarm sounds
	            		// still go through on such devices.
	            		boolean hasPhone = !(tman != null && tman.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		        		
	            		if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
			        		// The ringtone service gets the item, the playlist folder and the
			        		// ringtone type; its results come back through SetRingtoneReceiver.
			        		Intent intent = new Intent(this, SetRingtoneService.class);
			        		intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", item);
			        		intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			        		intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", type);
			        		startService(intent);
	            		} else {
	            			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            		}
	        		}
	        	} else {
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds;
	 * callers pass 86400000 (24 hours) or 0. The answer comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.LOAD", null, this, Podcast21231_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21231_playlist.json");
		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
    /**
     * Creates the adapter on first use, otherwise re-points it at the current playlist and, when
     * bound, the cache service; then restores the scroll position and may start a pending sync. A
     * null list view skips everything.
     */
    void refreshList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
	    		setListAdapter(new PodcastListAdapter(this, playlist, audioCache, R.layout.podcast_list_row_podcast21231));
			} else {
	    		PodcastListAdapter wrapper = (PodcastListAdapter)getListAdapter();
				if (wrapper != null) {
					wrapper.setPlaylist(playlist);
					if (audioCache != null) {
						wrapper.setAdapterSource(audioCache);
					}
				}
			}
    		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    		if (settings != null) {
    			int index = settings.getInt("listIndex", 0);
	    		int top = settings.getInt("listTop", 0);
	    		// Restores the first visible row and its pixel offset stored by savePlaybackState
	    		// under listIndex and listTop; with nothing stored, 0 and 0 scroll to the top.
	    		getListView().setSelectionFromTop(index, top);
	    	}
			if (this.pendingSync && playlist != null && audioService != null) {
	            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
	    		// The && binds tighter than ||, so play starts at track 0 when the service is
	    		// stopped, or when it is paused on a different playlist.
	    		if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
    				playTrack(0);
	    		}
	    		// Cleared after one attempt so later refreshes do not restart playback.
	    		this.pendingSync = false;
	    	}
		}	            
    }
	/**
	 * Clears the fetch bookkeeping so the finished fetch no longer counts as running and will not
	 * be saved in the instance state, then posts DescribeRunnable to the main thread with the item
	 * and metadata.
	 */
	private void scheduleTrackInfo(AudioItem item, TrackMetadata md) {
		currentFetchTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new DescribeRunnable(this, item, md));
		}
	}
	// Fills the track info fields from the item and the stream metadata
	static void setTrackInfo(Podcast21231 activity, AudioItem item, TrackMetadata md) {
		// The shared empty metadata instance is compared by identity; it, like null, means no
		// stream data, so only the title is shown and the shoutcast section stays hidden in
		// onPrepareDialog.
		if (md != null && md != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (md.getSongTitle().length() > 0) {
				// With a song title the dialog title is the item title, a blank line, then the
				// song title.
				activity.trackInfoTitle = item.getTitle() + newline + newline + md.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// Five lines: online or offline by a nonzero stream status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(md.getStreamStatus() != 0
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline))
					.append(newline)
					.append(activity.getString(R.string.metadata_current_listeners,
							Integer.valueOf(md.getCurrentListeners()), Integer.valueOf(md.getUniqueListeners()))).append(newline)
					.append(activity.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(md.getPeakListeners()))).append(newline)
					.append(activity.getString(R.string.metadata_max_listeners,
							Integer.valueOf(md.getMaxListeners()))).append(newline)
					.append(activity.getString(R.string.metadata_bitrate,
							Integer.valueOf(md.getBitrate()))).toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Blank artist, album and year make onPrepareDialog hide those sections.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}
	/**
	 * True only when the cache service is bound, the URL is non-empty and the cache's file path
	 * for it exists on disk.
	 */
	static boolean isDownloaded(Podcast21231 activity, String url) {
		return activity.audioCache != null && url != null && url.length() > 0 && new File(activity.audioCache.getFilePath(url)).exists();
	}
	/**
	 * Reads the mode stored by setRepeatMode, defaulting to OFF; valueOf throws if the stored
	 * string is not a RepeatMode name.
	 */
	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
    /**
     * Applies the mode to the service and the playlist where present, persists it under
     * REPEAT_MODE with a synchronous commit, and shows the message when one is given; null or
     * empty messages show nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString("REPEAT_MODE", mode.name());
	        	prefsEditor.commit();
	        }
    	}
    	if (toastMessage != null && toastMessage.length() > 0) {
	    	if (toast != null) {
	    		toast.setText(toastMessage);
        		toast.show();
	    	} else {
	    		// Created with empty text and then given the message, so later calls can reuse the
	    		// same toast through setText.
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    		if (toast != null) {
	            	toast.setText(toastMessage);
	        		toast.show();
	    		}
	    	}
    	}
    }
	/**
	 * False for a null URL or one equal to lastHtml; with lastHtml null, any non-null URL counts
	 * as new.
	 */
	private boolean isNewTrack(String url) {
		return !(url == null || url.equals(lastHtml));
	}
	/**
	 * Marks the index current, points the service at this playlist with player type 2 and
	 * autoplay, then sends the play action with the index and, when the cache has a position of
	 * zero or more for the URI, a SEEK_TO. Expects the list adapter to be set; nothing is sent
	 * until audioService is bound.
	 */
	private void playTrack(int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		ListAdapter adapter = getListAdapter();
		AudioItem item = (AudioItem)adapter.getItem(which); 
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.setPlayerType(2);
			audioService.setAutoPlay(true);
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", which);
	        if (audioCache != null) {
	        	int progressMsecs = audioCache.getProgress(item.getUri());
	        	if (progressMsecs >= 0) {
	        		intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progressMsecs);
	        	}
	        }
	        startService(intent);
			// Dropping the cached title view makes setStatusText look it up again.
			titleView = null;
	        // Binding with the play intent lets PlayerServiceConnection pick up the service;
	        // bindRequested keeps startPlayerService from binding again.
	        if (!serviceBound) {
				bindRequested  = true;
	        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        }
    	}
	}
	/**
	 * Stores the text so onSaveInstanceState keeps it, and shows it in the track title view, which
	 * is looked up lazily and cached until playTrack or onStop clears it.
	 */
	void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	/**
	 * Maps the three RingtoneManager types to labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	// Hands the playlist to the audio service, keeping its current track where the playlists match
	final void syncServicePlaylist(Playlist pl) {
		if (audioService != null && pl != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// If the service's playlist equals this screen's playlist field, the index search
				// is skipped and only the player state is copied.
				if (!audioPlaylist.equals(playlist)) {
					// A service playlist that does not match pl is left in place, and the method
					// returns without handing pl to the service.
					if (!audioPlaylist.matches(pl)) {
						return;
					}
					int playingIndex = audioPlaylist.getCurrentIndex();
					// The service's index is used only when the item at it is the item the service
					// is playing; otherwise pl is searched by item and then by URI.
					if (playingIndex == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						// Search by item, then by URL
						AudioItem currentFileItem = audioService.getCurrentItem();
						if (currentFileItem != null) {
							playingIndex = pl.indexOf(currentFileItem);
							if (playingIndex == -1) {
								playingIndex = pl.indexOfUri(currentFileItem.getUri());
							}
						} else {
							playingIndex = -1;
						}
					}
					// An index of -1 or out of range leaves pl's current index unchanged.
					if (pl.isValidIndex(playingIndex)) {
						pl.setCurrentIndex(playingIndex);
					}
				}
				pl.setPlayerState(audioService.getState());
			}
			// Reached also when the service had no playlist, so a fresh service receives pl.
			audioService.setPlaylist(pl);
			audioService.setPlayerType(2);
		}
	}
		/**
		 * Builds a playlist without resources, with manual expansion, the current shuffle mode and
		 * repeat off, publishes it as the manager's current playlist, then asks the manager to
		 * fill it from the resource arrays and save it to the JSON file. The spinner shown here is
		 * stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
		 */
		final void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.EXPAND", null, Podcast21231.this.getApplicationContext(), Podcast21231_PlaylistManager.class);
    	Playlist pl = new PlaylistExpander(this)
						.setPath("Podcast21231/podcast_playlist_596037_341420_21231")
						.setExpandMode(PlaylistExpandMode.MANUAL)
						.setShuffleMode(currentShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.mivorio.dev341420.app596037.Podcast21231_Episode").build();
    	if (pl != null) {
    		Podcast21231_PlaylistManager.setCurrentPlaylist(pl);
    		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21231_track_files);
    		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21231_track_titles);
    		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21231_track_descriptions);
			intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21231_track_types);
    		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21231_playlist.json");
    		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
    		showRefreshProgress();
    	} else {
    		// When the builder returns null the user sees a toast and the list is redrawn with the
    		// existing playlist.
    		Toast.makeText(Podcast21231.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		// Force refresh if expanding fails
    		refreshList(Podcast21231.this.getListView());
    	}
	}
	/**
	 * Prefers the screen's playlist, then the service's mode, then SEQUENTIAL when neither exists.
	 */
	final ShuffleMode currentShuffleMode() {
		ShuffleMode retVal = null;
		if (retVal == null) {
			if (playlist != null) {
				retVal = playlist.getShuffleMode();
			} else if(audioService != null) {
				retVal = audioService.getShuffleMode();
			} else {
				retVal = ShuffleMode.SEQUENTIAL;
			}
		}
		return retVal;
	}
	/**
	 * Stores the first visible row and its top offset, 0 when the list has no rows, for
	 * refreshList to restore, plus the playlist's player state and current index.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View firstRow = getListView().getChildAt(0);
		int top = firstRow == null ? 0 : firstRow.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
	    		editor.putInt("listTop", top);
	    		if (playlist != null) {
	    			editor.putString("playerState", playlist.getPlayerState().name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		editor.commit();
	    	}
    	}
	}
	/**
	 * Receivers and the previous and next buttons use this to decide whether to drive the service
	 * or only this screen's playlist.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	/**
	 * While the service is active, shares its now-playing text (skipping the no_track placeholder)
	 * and the current item URI; otherwise describes the playlist's current item. Empty text falls
	 * back to listening_to with the screen title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, MenuHelper.getTitle(Podcast21231.this, themeId));
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return shareIntent;
	}
	/**
	 * Before the refresh menu item exists only the pending flag is set; onCreateOptionsMenu calls
	 * back here once the item is found.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	/**
	 * Clearing the pending flag keeps a spinner requested before the menu was built from appearing
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}
    /**
     * The manager reads the playlist from its static current slot, so the slot is set right before
     * the save request.
     */
    final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.action.SAVE", null, this, Podcast21231_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21231_playlist.json");
		Podcast21231_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    /**
     * Skipped while bound or while a bind is pending; onStop unbinds and resets both flags, so
     * each onStart binds at most once.
     */
    final void startPlayerService() {
        if (!serviceBound && !bindRequested) {
    	    Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this, AudioService.class);
    	    intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
    	    bindRequested = true;
	        bindService(intent, playerConnection, BIND_AUTO_CREATE);	
        }
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Transport buttons go through the service when it is bound. Previous and next only move the
	 * playlist's cursor and redraw when the service plays another playlist or none. The shuffle
	 * box toggles the mode and the repeat box cycles it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
	    		// Start
	    		if (audioService != null) {
	        		audioService.setPlaylist(playlist);
	        		audioService.setPlayerType(2);
	
	    		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// Plays from the playlist's current index, or index 0 without a playlist.
	    			intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
	    			startService(intent);
	    		}
	    	} else if (viewId == R.id.pause) {
	    		// Pause
	    		if (audioService != null) {
	        	    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        	    startService(intent);
	
	    		}
	    	} else if (viewId == R.id.stop) {
	    		// Stop
	    		if (audioService != null) {
	        	    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        	    startService(intent);
	    		}
	    	} else if (viewId == R.id.prev) {
	            // Previous
	            if (isPlaylistPlaying()) {
	        	    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	        	    startService(intent);
	        	} else if (playlist != null) {
	        	    playlist.previous();
	            		BaseAdapter adapter = (BaseAdapter)getListAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	        	} else {
	        		Toast.makeText(Podcast21231.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	    	} else if (viewId == R.id.next) {
	    		// Next
	            if (isPlaylistPlaying()) {
	        	    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	        	    startService(intent);
	            	} else if (playlist != null) {
	            		playlist.advance(AdvanceMode.MANUAL);
	            		BaseAdapter adapter = (BaseAdapter)getListAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	} else {
	            		Toast.makeText(Podcast21231.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	        } else if (viewId == R.id.indicator_shuffle_box) {
	        	ShuffleMode shuffleMode;
	        	String toastMessage;
	            if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
	            	shuffleMode = ShuffleMode.SHUFFLE;
	            	toastMessage = getString(R.string.audio_shuffle_is_on);
	            } else {
	            	shuffleMode = ShuffleMode.SEQUENTIAL;
	            	toastMessage = getString(R.string.audio_shuffle_is_off);
	            }
	            // The shuffle change goes to the playlist only, not the service; with no playlist
	            // nothing changes and no toast appears.
	            if (playlist != null) {
	            	playlist.setShuffleMode(shuffleMode);
	            	Toast.makeText(Podcast21231.this, toastMessage, Toast.LENGTH_SHORT).show();
	            }
	        } else if (viewId == R.id.indicator_repeat_box) {
	        	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved by
	        	// setRepeatMode.
	        	RepeatMode repeatMode = getRepeatMode();
	        	
	            // Set repeat mode
	        	switch(repeatMode){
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
	        }
		}
	}

	/**
	 * The item id is the list position added by onCreateContextMenu, turned into a playlist index
	 * with listOffset, and the group id picks the action. Known groups return true even when their
	 * guard blocks the action; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retVal;
		
		int itemId = item.getItemId();
		// An item id of -1 carries no position and goes straight to the superclass.
		if (itemId != -1) {
			itemId += listOffset;
			switch(item.getGroupId()) {
			case 1:
				// Set as ringtone
				if (canSetRingtone) {
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Set as notification sound
				if (canSetNotification) {
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Set as alarm sound
				if (canSetAlarm) {
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;
	    	case 4:
	    		if (shareEnabled) {
		    	  	Intent shareIntent = null;
		    	  	
		    		if (playlist != null) {
		    			AudioItem listItem = playlist.getItem(itemId);
		    			if (listItem != null) {
			    			String text = describeItem(listItem);
			    			// Empty text falls back to the screen title, as in buildShareIntent.
			    			if (text.length() == 0) {
								text = getString(R.string.listening_to, MenuHelper.getTitle(Podcast21231.this, themeId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	    			  	} else {
		            		Toast.makeText(Podcast21231.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	}
	    			} else {
	        			Toast.makeText(Podcast21231.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
		    	  	if (shareIntent != null) {
		    	  		startActivity(shareIntent);
		    	  	}
	    		}
	    	  	break;
				
			case 6:
				// Track info
				if (playlist != null) {
        			AudioItem listItem = playlist.getItem(itemId);
	    			if (listItem != null) {
	    				final boolean isStream = listItem.getTrackType().isLiveStream();
	    				trackInfoItem = listItem;
	    				// Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
	    				// fetch for trackInfoItem.
	    				showDialog(3);
	    			}
	    		}
				break;
			case 11:
				// Download and play
	    		if (playlist != null) {
        			AudioItem listItem = playlist.getItem(itemId);
	    			// Only remote items that are not live streams can be downloaded.
	    			if (listItem != null && listItem.isRemote() && !listItem.getTrackType().isLiveStream()) {
	    				if (audioCache != null) {
		        			// With the cache service bound the download starts directly; otherwise
		        			// a DOWNLOAD intent starts the service with AUTOPLAY true, which
		        			// returns in the DOWNLOADED broadcast the cache receiver acts on.
		        			audioCache.startDownload(listItem.getUri(), false, true);
	    				} else {
	    					Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", listItem.getUri());
		        			intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
		        			startService(intent);
	    				}
		        	}
	    		}
				break;
			case 12:
				// Download
	    		if (playlist != null) {
        			AudioItem listItem = playlist.getItem(itemId);
	    			if (listItem != null && listItem.isRemote() && !listItem.getTrackType().isLiveStream()) {
	    				if (audioCache != null) {
		        			audioCache.startDownload(listItem.getUri(), false, false);
	    				} else {
	    					Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", listItem.getUri());
		        			intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
		        			startService(intent);
	    				}
		        	}
	    		}
				break;
			case 13:
				// Cancel download
	    		if (playlist != null && audioCache != null) {
        			AudioItem listItem = playlist.getItem(itemId);
	    			if (listItem != null) {
	        			audioCache.cancelDownload(listItem.getUri());
		        	}
	    		}
				break;
			case 14:
				// Stream song
				playTrack(itemId);
				break;
			case 15:
				playTrack(itemId);
				break;
			case 16:
				// Pause
				if (audioService != null) {
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					boolean isActive = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isActive) {
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);
				        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				        startService(intent);
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null) {
					boolean isActive = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isActive) {
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);
				        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				        startService(intent);
					}
				}
				break;
			case 18:
				// Rewind
				if (audioService != null && playlist != null) {
					// For the active track the service seeks to 0 and the cached position is
					// reset; for other rows only the cached position is reset, which playTrack
					// would otherwise send as SEEK_TO.
					boolean isActive = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					boolean done = false;
					if (isActive) {
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCache != null) {
							audioCache.setProgress(playlist.getItemUri(itemId), 0);
						}
						done = true;
					} else if (audioCache != null) {
							audioCache.setProgress(playlist.getItemUri(itemId), 0);
							done = true;
					}
				
					// The list is redrawn only when a reset happened, so rows showing progress
					// update.
					if (done) {
			    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
					}
				}
				break;
			case 19:
				// Delete from cache
	    		if (playlist != null) {
        			AudioItem listItem = playlist.getItem(itemId);
	    			if (listItem != null) {
		        		if (audioCache != null) {
		        			audioCache.deleteItem(listItem.getUri());
		        		} else {
		        			Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", listItem.getUri());
		        			startService(intent);
		        		}
		        	}
	    		}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			retVal = true;
		} else {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	/**
	 * Restores track-info and refresh state from the bundle, then picks one of three playlist
	 * paths: wait for a load or expansion already running, ask the manager to load the saved file
	 * when the playlist is expandable, or build the playlist from resources at once. Only the last
	 * path calls refreshList here; the others finish in PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.audio_list);
		
		if (themeId == -1) {
			themeId = MenuHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, themeHelper.lookup(this, "gallery"));
			MenuHelper.applyTheme(this, actionBar, themeId);
		}
		ListView list = getListView();
		this.registerForContextMenu(list);

    	backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21231_background_image);
		}
    	
		boolean resumingTrackInfo = false;
		boolean needPlaylistCreation = true;
	  	if (savedInstanceState != null) {
	  		this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	  		this.lastHtml = savedInstanceState.getString("LastBad7Html");
	  		this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	  		// A saved fetch item or an open dialog means track info is being resumed, which
	  		// changes the max age used for loading below.
	  		resumingTrackInfo = trackInfoItem != null || this.showingTrackInfo;
	  		this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	  		this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	  		this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	  		this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	  		this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	  		this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	  		this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	  		this.statusText = savedInstanceState.getString("StatusText");
	  		if (this.statusText != null) {
	  			setStatusText(statusText);
	  		}
	  		this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	  		this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	  		this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	  	}
	  	this.pendingSync = false;

		if (Podcast21231_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation both flags come from the bundle.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21231_track_types, R.array.Podcast21231_track_files);
			}
			if (Podcast21231_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
			needPlaylistCreation = false;
		} else {
			// Try to load from file only if not in the middle of loading or expanding
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21231_track_types, R.array.Podcast21231_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Loads with a 86400000 ms (24 hour) max age normally and 0 while track info is
				// shown or being resumed.
				loadPlaylistFromFile(!this.showingTrackInfo && !resumingTrackInfo ? 86400000L : 0L);
				needPlaylistCreation = false;
			}
		}
		
        if (needPlaylistCreation) {
		  	playlist = new PlaylistExpander(this)
							.setPath("Podcast21231/podcast_playlist_596037_341420_21231")
						    .setResources(this, R.array.Podcast21231_track_files, R.array.Podcast21231_track_titles, R.array.Podcast21231_track_descriptions, R.array.Podcast21231_track_types)
							.setExpandMode(PlaylistExpandMode.MANUAL)
							.setShuffleMode(currentShuffleMode())
							.setRepeatMode(RepeatMode.OFF)
							.setDetailActivity("com.mivorio.dev341420.app596037.Podcast21231_Episode").build();
			refreshList(list);
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.attachLayout(this, (LinearLayout)this.findViewById(R.id.contentLayout));

		ActivityTheme.showLaunchNotice(this);

		// Get display rotation
		final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// A null display leaves displayRotation at -1.
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the row menu from the item's cache and playback state. Remote items not yet cached
	 * get download, cancel, stream, pause, stop and rewind entries; other items get play, pause,
	 * stop, rewind and delete. Without the cache service bound only share is offered. Group ids
	 * added here are handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int position = info.position;
		final int mappedPosition = position + this.listOffset;
		if (this.playlist != null && this.playlist.isValidIndex(mappedPosition)) {
			AudioItem item = this.playlist.getItem(mappedPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCache != null) {
				if (item != null && item.isRemote() && !item.isLocal() && !audioCache.isCached(item.getUri())) {
					// Download song
					if (downloadsEnabled) {
						String path = item.getUri();
				        CacheState st;
				        // Download is offered unless the URI is queued, downloading, downloaded or
				        // playing; download-and-play is also hidden while it streams.
				        boolean enableDownload = audioCache != null && (st = audioCache.getStatus(path)) != CacheState.QUEUED && st != CacheState.DOWNLOADING && st != CacheState.DOWNLOADED && st != CacheState.PLAYING;
						if (enableDownload) {
					        CacheState status = audioCache.getStatus(item.getUri());
					        if (status != CacheState.STREAMING) {
								menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					        }
							menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					String path = item.getUri();
					if (audioCache != null && audioCache.getStatus(path) == CacheState.DOWNLOADING) {
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					path = item.getUri();
			        CacheState st;
			        // Streaming is offered unless the URI is already streaming, downloading,
			        // downloaded or playing.
			        boolean enableStream = audioCache != null && (st = audioCache.getStatus(path)) != CacheState.STREAMING && st != CacheState.DOWNLOADING && st != CacheState.DOWNLOADED && st != CacheState.PLAYING;
			        if (enableStream) {
						// Stream song
						menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
					}
			        
			        // Means the row is the current track of the service's playlist, not that audio
			        // is playing; the service's own state is checked below.
			        boolean isPlaying = audioService != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(mappedPosition);
			        if (isPlaying && audioService.isPlaying()) {
						// Pause song
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			        }
			        if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						// Stop song
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						
						if (audioService != null && audioService.getPosition() > 0) {
							// Rewind
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
			        } else {
			        	// For a row that is not current, rewind appears only when the cache holds
			        	// a position above 0.
			        	int pos = audioCache.getProgress(item.getUri());
			        	if (pos > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
			        	}
			        }
				} else {
			        boolean isPlaying = audioService != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(mappedPosition);
			        PlayerState ps = this.playlist.getPlayerState();
			        // Play shows unless this row is current and the playlist's stored state is
			        // Playing.
			        if (!isPlaying || ps != PlayerState.Playing) {
						// Play song
						menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
			        }
			        
			        if (isPlaying) {
				        if (ps == PlayerState.Playing || ps == PlayerState.Preparing) {
							// Pause song
							menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				        }
				        if (ps != PlayerState.Stopped) {
							// Stop song
							menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				        }
				        if (audioService != null && audioService.getPosition() > 0) {
							// Rewind
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
			        } else {
			        	if (audioCache.getProgress(item.getUri()) > 0) {
			        		menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
			        	}
			        }
					// Delete from cache
					if (item != null && audioCache.isCached(item.getUri())) {
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
				    }
				}
			}
			if (this.shareEnabled) {
				// Share
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
  	}
		
	/**
	 * Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog whose view is kept in
	 * trackInfoView for onPrepareDialog, and 3 is an indeterminate progress dialog shown while
	 * metadata is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retVal = null;
        switch(id) {
	    case 0: {
	    	retVal = DialogFactory.createDialog(this);
	    	break;
        }
	    case 2: {
	    	LayoutInflater i = LayoutInflater.from(this);
	    	trackInfoView = i.inflate(R.layout.audio_track_info, null);
	    	retVal = new AlertDialog.Builder(this)
			    .setTitle(R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
			    .setOnCancelListener(new CancelDismissListener(this))
			    .create();
	    	break;
	    }
	    case 3: {
	    	final ProgressDialog dlg = new ProgressDialog(this);
	    	retVal = dlg;
	    	dlg.setMessage(getString(R.string.getting_track_info));
	    	dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new CancelTaskListener(this));
			break;
	    }
		default: {
			retVal = super.onCreateDialog(id);
		}
		}
		return retVal;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    final MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.podcast_list_options_menu, menu);
	    	    
	    if (this.shareMenuEnabled) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
		        // The share intent is built when the menu is created, so its text reflects the
		        // playback state at that moment.
		        final ShareActionProvider sp = (ShareActionProvider)item.getActionProvider();
		        if (sp != null) {
			        sp.setShareHistoryFileName("share_history.xml");
			        sp.setShareIntent(buildShareIntent());
		        }
	    	}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
		MenuHelper.addCommonItems(inflater, menu, true);
	    
	    // The refresh item exists only for expandable playlists; keeping it lets
	    // showRefreshProgress attach the spinner, and a spinner requested earlier is shown now.
	    if (this.needRefreshAction) {
	    	this.refreshMenuItem = menu.findItem(R.id.refresh);
		    if (this.refreshProgressPending) {
		    	showRefreshProgress();
		    }
	    } else {
	    	this.refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running metadata fetch and drops the service and drawable references; unbinding
	 * and receiver removal happen in onStop.
	 */
	@Override
	protected void onDestroy() {
	    	ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService player = audioService;
		if (currentFetchTask != null) {
			currentFetchTask.cancel(true);
			currentFetchTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped row; the playlist travels through the manager's
	 * static slot because the intent carries only the index. The start is handed to
	 * ActivityTracker through DeferredStart.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int mappedPosition = position + this.listOffset;
		if (mappedPosition >= 0) {
			Intent intent = new Intent(this, Podcast21231_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", mappedPosition);
			Podcast21231_PlaylistManager.setCurrentPlaylist(this.playlist);
			ActivityTracker.execute(this, new DeferredStart(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items left unhandled, including both shuffle items and repeat items without a playlist, fall
	 * through to MenuHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
	    switch (item.getItemId()) {
	    case R.id.preferences:
	    	Intent prefs = new Intent(this, PodcastPreferences.class);
	        startActivity(prefs);
	        break;

	    case R.id.stop:
	    	// Stop
    		if (audioService != null) {
        	    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        	    startService(intent);
    		}
	    	break;
	    case R.id.shuffle_mode_on: {
	    	ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
	    	handled = false;
	    	break;
	    }
	    case R.id.shuffle_mode_off: {
	    	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	    	handled = false;
	    	break;
	    }
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
	    		setRepeatMode(RepeatMode.OFF, null);
		    } else {
		    	handled = false;
		    }
	    	break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
		    } else {
		    	handled = false;
		    }
	    	break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
		    } else {
		    	handled = false;
		    }
	    	break;
	    case R.id.goto_current_track:
	    	if (playlist != null && audioService != null) {
	            boolean isActive = playlist.matches(audioService.getPlaylist());
		    	int which = playlist.getCurrentIndex();
		    	if (isActive && which != -1) {
					Intent intent = new Intent(this, Podcast21231_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", which);
					Podcast21231_PlaylistManager.setCurrentPlaylist(this.playlist);
					startActivity(intent);
	    		} else {
	        		Toast.makeText(Podcast21231.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	    	} else {
        		Toast.makeText(Podcast21231.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	}
	    	break;
	    case R.id.refresh:
	    	// The scroll position is stored first so refreshList can restore it when
	    	// PLAYLIST_EXPANDED arrives.
	    	savePlaybackState();
	    	expandPlaylist();
	    	break;
	    case R.id.share:
        	startActivity(buildShareIntent());
            break;
	    default:
	    	handled = false;
			break;
	    }
		
		return handled || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
	    	ActivityTracker.onPause(this);
		super.onPause();
		// Stores scroll position, player state and current index each time the screen goes to the
		// background.
		savePlaybackState();
	
		this.retainingConfig = false;
	}

	/**
	 * For dialog 2 each section (artist, album, year, shoutcast, description) is filled from its
	 * field or hidden with its heading and rule when empty. For dialog 3 it starts the fetch that
	 * suits the item: stream metadata for a live URL, metadata from an asset file descriptor, or
	 * from a remote URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	if (sv != null) {
			    			// Posted so the scroll view has laid out the new text before the
			    			// position runnable runs.
			    			sv.post(new ScrollToPositionRunnable2(this, sv));
				    	}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				final boolean isStream = item.getTrackType().isLiveStream();
				if (isStream) {
        			String url = item.getUri();
        			// A stream URL equal to lastHtml is not fetched again; empty metadata is
        			// scheduled at once.
        			if (isNewTrack(url)) {
    		    	    trackInfoItem = item;
    				    PlaybackListener task = new PlaybackListener(this, item); 
            			MetadataFetchTask2 streamTask = new MetadataFetchTask2(task);
            			currentFetchTask = streamTask;
    					streamTask.execute(url);
        			} else {
        				scheduleTrackInfo(item, TrackMetadata.empty());
        			}
    			} else {
    		    	 // Fetch the metadata of the file
		    	     trackInfoItem = item;
		            TrackInfoCallback2 task = new TrackInfoCallback2(this, item);
		            
		            if (item.isAsset()) {
		            	MetadataLoadTask loader = new MetadataLoadTask(task);
		    			currentFetchTask = loader;
		    			try {
		    				String assetName = item.getUri();
		    				String folder = playlist.getFolder();
		    		    	if (folder != null && !"".equals(folder)) {
		    		    		// Asset names are relative to the playlist folder when it is
		    		    		// non-empty.
		    		    		assetName = folder + "/" + assetName; 
		    		    	}
		    		    	AssetFileDescriptor afd = getAssets().openFd(assetName);
			    		    loader.execute(afd);
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    				currentFetchTask = null;
		    				trackInfoItem = null;
		    				if (mainHandler != null) {
								mainHandler.post(new PlaybackStarter(this, item));
		    				}
		    			}
			        } else {
		            	StreamTrackTask streamTask = new StreamTrackTask(task);
		        		currentFetchTask = streamTask;
			        	streamTask.execute(item.getUri());
			        }
			    }
			} else {
				if (mainHandler != null) {
					// With no item to describe, UnableToLoadNotifier is posted.
					mainHandler.post(new UnableToLoadNotifier(this));
				}
			}
		}
	}
	

	/**
	 * Go-to-current-track is visible only when the service plays this playlist and it has a
	 * current index, the same test onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
		        boolean isActive = playlist.matches(audioService.getPlaylist());
		    	int which = playlist.getCurrentIndex();
		        if (isActive && which != -1) {
		        	item.setVisible(true);
		        } else {
		        	item.setVisible(false);
		        }
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides: EXPANDED expands again,
		// SAVED reloads the file with a 24 hour max age, other states do nothing.
		if (this.playlistExpandable) {
		    ActivityTracker.onRestart();
			PlaylistStatus ps = Podcast21231_PlaylistManager.loadStatus(this);
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(ps == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, where it is applied once and cleared.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
	    	super.onResume();
		if (this.listState != null) {
		    getListView().onRestoreInstanceState(listState);
		    listState = null;
		}
	    ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate; the dialog scroll offset is saved only while the track
	 * info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && trackInfoView != null) {
	    	View sv = trackInfoView.findViewById(R.id.scrollview);
	    	if (sv != null) {
	    		this.trackInfoScrollY = sv.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services unless already bound or binding, and registers each
	 * receiver only when its field is null, so onStart after onStop registers fresh receivers
	 * without doubling them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

    	ActivityTracker.onStart(this);
    	
    	final ActionBar actionBar = getSupportActionBar();
    	MenuHelper.styleActionBar(actionBar, themeId);
		
		// Read from preferences each time the screen starts.
		this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		
        startPlayerService();
        if (!cacheServiceBound && !cacheServiceBinding) {
        	cacheServiceBinding = true;
        	Intent serviceIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this, AudioCacheService.class);
		    bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
		// Register for cache broadcasts
		if (cacheReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
	        cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
	        cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
	        cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast21231$AudioCacheServiceReceiver(this);
	        if (cacheReceiver != null) {
	        	registerReceiver(cacheReceiver, cacheFilter);
	        }
		}

		// Register for playback broadcasts
		if (playbackReceiver == null) {
	        IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
	        playbackFilter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        playbackFilter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
	        playbackFilter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
	        playbackFilter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
	        playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playbackReceiver = new Podcast21231$AudioServiceReceiver(this);
        	if (playbackReceiver != null) {
        		registerReceiver(playbackReceiver, playbackFilter);
	        }
		}

		// Register for ringtone broadcasts
		if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new Podcast21231$SetRingtoneReceiver(this);
        	if (ringtoneReceiver != null) {
        		registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
			
		}
		
		// Register for playlist broadcasts
		if (playlistReceiver == null) {
	        IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.ERROR");
	        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new Podcast21231$PlaylistManagerReceiver(this);
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, playlistFilter);
	        }
		}

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache cleanup, unbinds both services, detaches the adapter from the cache, unregisters all
	 * four receivers and forgets cached views. Nulling the receivers lets the next onStart
	 * register new ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it is expandable and not already being saved or expanded
		if (playlistExpandable && !Podcast21231_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		// Unbinds also while the bind is still pending, because bindService registered the
		// connection when it was called.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		PodcastListAdapter wrapper = (PodcastListAdapter)getListAdapter();
		if (wrapper != null) {
			// The adapter stops reading the cache service once it is unbound.
			wrapper.setAdapterSource(null);
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playbackReceiver != null) {
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// Clears any spinner and pending flag, since the refresh menu item is dropped with this
		// stop.
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService plyr = audioService;
	}

	/*
	 * The static accessors this screen's helpers call, and its player connection, nested because
	 * Podcast21087 uses the same name.
	 */

	// No state to refresh here; the caller ignores the result.
	static boolean refreshState() {
		return false;
	}

	static void refreshAdapter(Podcast21231 activity) {
		// Rebuilds or re-points the adapter through refreshList, restoring the saved scroll
		// position.
		activity.refreshList(activity.getListView());
	}

	static void resetCacheState(Podcast21231 activity) {
		activity.adapterSource = null;
	}

	// Nothing is pending without a seek bar; the caller ignores the result.
	static boolean clearPending() {
		return false;
	}

	static String formatTime(int ms) {
		return TimeFormatter.formatMillis(ms);
	}

	static void setTimeText(Podcast21231 activity, String text) {
		if (activity.currentTimeView == null) {
			activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
		}
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setText(text);
		}
	}

	static void scheduleTrackInfo(Podcast21231 activity, AudioItem item, TrackMetadata md) {
		// Delegates to the instance method, which clears fetch state before posting the
		// description.
		activity.scheduleTrackInfo(item, md);
	}

	static void clearTrackInfo(Podcast21231 activity) {
		activity.trackInfoItem = null;
	}

	static void resetDownloadState(Podcast21231 activity) {
		activity.currentFetchTask = null;
	}

	// A fresh track info dialog starts at the top.
	static void prepareTrackDialog(Podcast21231 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Binds the audio service and hands it this screen's playlist, or adopts the service's copy
	 * when it plays the same source.
	 */
	static final class PlayerServiceConnection implements ServiceConnection {
		final Podcast21231 podcast;

		PlayerServiceConnection(Podcast21231 podcast) {
			this.podcast = podcast;
		}

		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder; any other binder type throws
			// ClassCastException.
			podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
			podcast.serviceBound = true;
			if (podcast.playlist != null && podcast.audioService != null) {
				Playlist curPlaylist = podcast.audioService.getPlaylist();
				// A player with no playlist or an empty one takes this playlist; a matching one
				// replaces this screen's copy; a different non-empty one is left untouched.
				if (curPlaylist == null || curPlaylist.size() == 0) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.setPlayerType(2);
					podcast.audioService.setAutoPlay(true);
				} else if (podcast.playlist.matches(curPlaylist)) {
					podcast.playlist = curPlaylist;
					podcast.audioService.setPlayerType(2);
					podcast.audioService.setAutoPlay(true);
					PodcastListAdapter adapter = (PodcastListAdapter)podcast.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(curPlaylist);
					}
				}
				// Redraws in each of the three cases, which also lets refreshList start a pending
				// sync now that the service is known.
				podcast.refreshList(podcast.getListView());
			}
			// Refreshes menu items that depend on the service, such as go-to-current-track.
			podcast.invalidateOptionsMenu();
		}

		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			podcast.serviceBound = false;
		}
	}
}
