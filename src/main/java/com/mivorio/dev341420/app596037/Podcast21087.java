/*
 * Lists one podcast's episodes and drives their playback, download, sharing and track info.
 * onStart binds the audio and cache services and registers four receivers, and onStop saves the
 * playlist, unbinds and unregisters. audioCacheService is null outside a bound window and
 * audioService until the first connection, so callers check both before use. The playlist is
 * either built locally from resource arrays or, when the feed is expandable, delivered by the
 * playlist manager service through broadcasts. syncServicePlaylist and the connection callbacks
 * keep it in step with the player. Context-menu entries encode their action in the group id and
 * the list position in the item id.
 */
package com.mivorio.dev341420.app596037;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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
import java.util.Date;

public class Podcast21087 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so it applies to every instance; when false, the context menu offers no download
	 * entries.
	 */
	private static boolean showDownloadOptions = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * -1 means the theme is not resolved yet. onCreate fills it from MenuHelper, and it later
	 * picks the action bar style and the fallback title used for sharing.
	 */
	int themeId = -1;

	/**
	 * These keys name the bundle entries written in onSaveInstanceState and read back in onCreate
	 * (listState is read in onRestoreInstanceState). PLAYER_STATE_KEY, CURRENT_TRACK_KEY,
	 * LIST_INDEX_KEY and LIST_TOP_KEY go to the activity's private preferences instead.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String LIST_STATE_KEY = "listState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String LIST_TOP_KEY = "listTop";
	private static final boolean SHUFFLE_DEFAULT = false;
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Ordinary loads pass it as the maximum
	 * saved-playlist age, and onCreate passes 0 instead while track info is showing or pending.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * The saved playlist file named in every load, expand and save request to the manager.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast21087_playlist.json";
	/**
	 * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_INFORMATION = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private PlayMode playerMode = PlayMode.STREAM;
	private View trackInfoView;
	/**
	 * The shared preferences file that holds the repeat mode under REPEAT_MODE_KEY. It is separate
	 * from getPreferences, which keeps the list position.
	 */
	private static final String HELPER_FILE = "com.mivorio.dev341420.app596037.SoundBoardActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * The current playlist. The manager receiver replaces it, and PlayerServiceConnection replaces
	 * it with the player's own instance when the two match, so the player and this screen can
	 * share one object.
	 */
	Playlist playlist;
	/**
	 * Set in PlayerServiceConnection.onServiceConnected and cleared only in onDestroy; unbinding
	 * in onStop leaves the reference in place.
	 */
	AudioService audioService;
	/**
	 * serviceBinding marks a bind that has been requested. Together with serviceBound it stops
	 * startPlaybackService from binding twice and tells onStop to unbind.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the context-menu share and the ringtone, notification and alarm actions;
	 * only sharing starts enabled.
	 */
	private boolean allowShare = true;
	private boolean allowAlarmSet = false;
	private boolean allowNotificationSet = false;
	private boolean allowRingtoneSet = false;
	/**
	 * Added to list positions to form playlist indexes in the click and context-menu handlers.
	 */
	private int playlistOffset;
	/**
	 * Text for the track info dialog. applyTrackMetadata or TrackInfoCallback fills it, and it is
	 * saved across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. It is saved in the bundle so that onCreate knows a
	 * fetch was pending, and it is cleared when the fetch ends or is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Compared by isNewHtml against a live stream URL and kept in the saved state.
	 */
	volatile String lastHtml;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int scrollY;
	/**
	 * The running track info task, or null. ProgressCancelListener and onDestroy cancel it.
	 */
	TrackInfoTask currentTask;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * refreshNeeded keeps the refresh item in the menu; onCreate sets it only for expandable
	 * feeds. progressPending records a spinner requested before that item existed.
	 */
	private boolean refreshNeeded;
	private boolean progressPending;
	private MenuItem refreshItem;
	/**
	 * When true, the next updateListAdapter call that has both a playlist and a player starts
	 * track 0 if the player is stopped, or paused on another list.
	 */
	boolean autoSelectPending;
	private boolean retainingConfig;
	private boolean showShareAction = false;
	AudioCacheService audioCacheService;
	boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Each receiver is registered in onStart only when null, then unregistered and nulled in
	 * onStop, so it is registered at most once per start.
	 */
	private Podcast21087$AudioCacheServiceReceiver cacheReceiver;
	private Podcast21087$AudioServiceReceiver audioServiceReceiver;
	private Podcast21087$SetRingtoneReceiver ringtoneReceiver;
	private Podcast21087$PlaylistManagerReceiver playlistReceiver;
	/**
	 * The background cache pass started by the cache receiver on LOADED. The next LOADED and
	 * onStop cancel it.
	 */
	CacheLoadTask cacheSyncTask;
	AdapterSource playbackListener;
	private ImageView backgroundImage;
	private String statusText;
	/**
	 * Shared with UpdateRunnable and the player receiver, which skip updates while seekBar is
	 * null. timeCurrentView is looked up on first use.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * A single reused toast, so quick repeat-mode changes replace its text instead of stacking new
	 * toasts.
	 */
	private Toast toast = null;
	boolean blinkVisible = false;
	/**
	 * Tied to the looper of the thread that builds the activity (the main thread), so runnables
	 * posted from fetch callbacks touch views there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * The same connection objects serve every bind and unbind, because unbindService must receive
	 * the object that was passed to bindService.
	 */
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and then cleared.
	 */
	private Parcelable listState;
	private ProgressTicker metadataPoller = new ProgressTicker(new MetadataListener(this));
	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers pass only the three TYPE_ constants.
	 */
	private String getRingtoneTypeLabel(int type) {
		String typeLabel;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Builds the listening_to text from the title, then an optional part in parentheses with
	 * artist, album and year, then the URI. For example, title "Ep 1", artist "A", no album and a
	 * year give "Ep 1 (A, <date>) <uri>". With no title only the URI is used. A null item, or an
	 * untitled item with an empty URI, gives an empty argument.
	 */
	private String describeItem(AudioItem item) {
		String trackDescription = "";
		if(item != null) {
			final String itemTitle = item.getTitle();
			if(itemTitle != null && itemTitle.length() > 0) {
				String itemDescription = itemTitle;
				final String trackArtist = item.getArtist();
				final String trackAlbum = item.getAlbum();
				final String trackYear = item.getDate();
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					itemDescription += " (";
					if(hasArtist) {
						itemDescription += trackArtist;
						if(hasAlbum) {
							itemDescription += ", " + trackAlbum;
						}
						if(hasYear) {
							// The year is parsed by DateParser and shown as a locale-formatted
							// abbreviated date, not as the raw string.
							final Date albumYear = DateParser.parse(trackYear);
							final String yearString = DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							itemDescription += ", " + yearString;
						}
					}
					else if(hasAlbum) {
						itemDescription += trackAlbum;
						if(hasYear) {
							final Date albumYear = DateParser.parse(trackYear);
							final String yearString = DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							itemDescription += ", " + yearString;
						}
					}
					else if(hasYear) {
						final Date albumYear = DateParser.parse(trackYear);
						final String yearString = DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						itemDescription += yearString;
					}
					itemDescription += ")";
				}
				// itemDescription starts with a non-empty title at this point, so the space before
				// the URI is always added.
				if(itemDescription.length() > 0) {
					itemDescription += " ";
				}
				itemDescription += item.getUri();
				trackDescription = itemDescription;
			}
			else {
				final String itemTag = item.getUri();
				if(itemTag != null && itemTag.length() > 0) {
					trackDescription = item.getUri();
				}
			}
		}
		// The result always goes through the listening_to format, even when the description part
		// is empty.
		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones only, a phone radio. It then hands the item, the playlist folder and the type
	 * to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setAsRingtone(int position, int type) {
		final String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				final AudioItem selectedItem;
				if(playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				else {
					selectedItem = null;
				}
				if(selectedItem != null) {
					if(selectedItem.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else {
						final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a cell connection; only
						// PHONE_TYPE_NONE rules one out.
						boolean hasCellConnection = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						// Notification and alarm sounds are allowed without a phone radio.
						if(hasCellConnection || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME with maxAgeMillis as the age
	 * limit. The playlist receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.action.LOAD");
		loadIntent.setClass(this, Podcast21087_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * On the first call it creates the adapter; on later calls it points the existing adapter at
	 * the current playlist and cache service. It then restores the saved scroll position and runs
	 * any pending auto-select. A null listView does nothing.
	 */
	void updateListAdapter(ListView listView) {
		if(listView != null) {
			if(getListAdapter() == null) {
				// The first adapter may get a null cache service; CacheServiceConnection supplies
				// the real one once it binds.
				setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21087));
			}
			else {
				final PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
					if(audioCacheService != null) {
						adapter.setAdapterSource(audioCacheService);
					}
				}
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				final int index = prefs.getInt(LIST_INDEX_KEY, 0);
				final int top = prefs.getInt(LIST_TOP_KEY, 0);
				// The index and top offset come from savePlaybackState. With nothing saved, the
				// list goes to row 0 at offset 0.
				getListView().setSelectionFromTop(index, top);
			}
			if(autoSelectPending && playlist != null && audioService != null) {
				final boolean playingThis = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "stopped, or paused on another
				// playlist". A player paused on this list is left alone.
				if(audioService.isStopped() || audioService.isPaused() && !playingThis) {
					playTrack(0);
				}
				// The flag is cleared only when both a playlist and a player exist, so the
				// auto-select waits for whichever arrives last.
				autoSelectPending = false;
			}
		}
	}

	/**
	 * Ends a track info fetch. It clears the task and pending item at once, so onSaveInstanceState
	 * no longer records a fetch, and it applies the result through the handler.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		currentTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new ApplyMetadataRunnable(this, item, metadata));
		}
	}

	/**
	 * Fills the dialog fields for a stream. The title gains the current song after a blank line,
	 * and the stream section lists status, listeners, peak, maximum and bitrate. Null metadata, or
	 * the object returned by empty(), leaves only the item title. Artist, album and year are
	 * always cleared.
	 */
	void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
		// This uses != against the object returned by empty(), so it relies on reference identity,
		// not on field contents.
		if(metadata != null && metadata != TrackMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song "Song" give "Radio", two line separators,
				// then "Song".
				trackTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else {
				trackTitle = item.getTitle();
			}
			trackShoutcast = new StringBuilder()
				.append(metadata.getStreamStatus() != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
				.toString();
		}
		else {
			trackTitle = item.getTitle();
			trackShoutcast = "";
		}
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.getDescription();
	}

	/**
	 * True only when the cache service is bound and the URI is non-empty, and the file the service
	 * maps it to exists. CacheLoadTask calls this from its background thread.
	 */
	boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Null counts as not new. Otherwise the value is new unless it equals lastHtml, so with
	 * lastHtml null any non-null URL is new.
	 */
	boolean isNewHtml(String html) {
		boolean haveNewHtml = true;
		if(html != null) {
			if(html.equals(lastHtml)) {
				haveNewHtml = false;
			}
		}
		else {
			haveNewHtml = false;
		}
		return haveNewHtml;
	}

	/**
	 * Reads the mode stored in HELPER_FILE, defaulting to OFF. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(HELPER_FILE, MODE_PRIVATE).getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to the player and the playlist and stores it with a synchronous commit, so
	 * the next getRepeatMode sees it. It then shows modeText when given; menu items pass null and
	 * get no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String modeText) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(mode);
		}
		final SharedPreferences prefs = getSharedPreferences(HELPER_FILE, MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if(modeText != null && modeText.length() > 0) {
			if(modeText != null && modeText.length() > 0) {
				// The toast is created once with empty text and then reused, so repeated taps
				// update a single toast.
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(modeText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			// With no service playlist, the new one is handed over without remapping the index or
			// state.
			final Playlist existingPlaylist = audioService.getPlaylist();
			if(existingPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals the activity playlist, the index remapping
				// below is skipped.
				if(!existingPlaylist.equals((Object)playlist)) {
					// A service playing an unrelated list keeps it: the method returns before
					// setPlaylist.
					if(!existingPlaylist.matches(newPlaylist)) {
						return;
					}
					int currentTrack = existingPlaylist.getCurrentIndex();
					// The service's own index is kept unless it is -1 or points at an item other
					// than the one playing. In that case the playing item is looked up in the new
					// list, first by item and then by URI.
					if(currentTrack == -1 || !AudioItem.isSameItem(existingPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if(currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// A track that cannot be found (-1) leaves the new list's current index
					// unchanged.
					if(newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes over the service's player state, so it reports the same state
				// as the player.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(2);
		}
	}

	/**
	 * The text is stored even when the view is absent, so it can be saved and shown again after
	 * recreation.
	 */
	void showTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Transport buttons send intents built from action names the service supplies. Prev and next
	 * go to the service only when it plays this playlist; otherwise they move this list's cursor
	 * and redraw.
	 */
	@Override
	public void onClick(View v) {
		if(v != null) {
			final int viewId = v.getId();
			if(viewId == R.id.play) {
				// Play first makes this playlist the service's list, then starts at the list's
				// current index, or at 0 with no playlist.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(2);
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if(viewId == R.id.pause) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.stop) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(viewId == R.id.prev) {
				// isPlayingPlaylist is true only with a non-null audioService, so the dereference
				// here is covered.
				if(isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.next) {
				if(isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(viewId == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE. Only the playlist is updated, so with no
				// playlist nothing changes and no toast appears.
				final ShuffleMode oldMode = getShuffleMode();
				final ShuffleMode mode = oldMode == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				String modeText;
				if(mode == ShuffleMode.SEQUENTIAL) {
					modeText = getString(R.string.audio_shuffle_is_off);
				}
				else {
					modeText = getString(R.string.audio_shuffle_is_on);
				}
				if(playlist != null) {
					playlist.setShuffleMode(mode);
					Toast.makeText(this, modeText, Toast.LENGTH_SHORT).show();
				}
			}
			else if(viewId == R.id.indicator_repeat_box) {
				RepeatMode newMode;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored mode
				// rather than the playlist's.
				final RepeatMode oldMode = getRepeatMode();
				switch(oldMode) {
				case OFF:
					newMode = RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					newMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					newMode = RepeatMode.OFF;
					setRepeatMode(newMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Makes trackIndex current, then, when the adapter has an item there and the player is bound,
	 * starts that item with a PLAY intent. The intent carries the cache's saved progress as a seek
	 * offset. The list adapter must already exist, because the item is read through it.
	 */
	void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(2);
			audioService.setAutoPlay(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
			if(audioCacheService != null) {
				final int seekTo = audioCacheService.getProgress(item.getUri());
				// A progress of 0 is still sent; only negative values are left out.
				if(seekTo >= 0) {
					intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Cleared so that showTrackTitle looks the title view up again.
			trackTitleView = null;
			// When not yet bound, it binds with the same PLAY intent and marks the bind in
			// progress, so onStop will unbind it.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Keeps share and refresh only when enabled. The refresh item is remembered so
	 * showRefreshProgress can swap in a spinner, and a spinner requested before the menu existed
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(showShareAction) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null) {
				final ShareActionProvider provider = (ShareActionProvider)menuItem.getActionProvider();
				if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					final Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu, true);
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Items not handled here fall back to MenuHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.refresh:
			handled = true;
			// The scroll position is saved first, and the rebuilt list restores it in
			// updateListAdapter when the expansion arrives.
			savePlaybackState();
			expandPlaylist();
			break;
		case R.id.preferences:
			handled = true;
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		case R.id.stop:
			handled = true;
			if(audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.share:
			handled = true;
			final Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_on:
			final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			final ShuffleMode sequentialMode = ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		// Opens the episode screen only when the player holds this playlist and the list has a
		// current index. The playlist is published to the manager first, as onListItemClick also
		// does.
		case R.id.goto_current_track:
			handled = true;
			if(playlist != null && audioService != null) {
				final boolean playingThis = playlist.matches(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				if(playingThis && currentIndex != -1) {
					final Intent currentTrackIntent = new Intent(this, Podcast21087_Episode.class);
					currentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					currentTrackIntent.putExtra("TRACK_INDEX", currentIndex);
					Podcast21087_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(currentTrackIntent);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}
		if(!handled) {
			handled = MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Records the first visible row and its pixel offset. For example, row 12 scrolled 30 px up is
	 * saved as index 12, top -30. It also saves the playlist's player state and current index, all
	 * in the activity's private preferences.
	 */
	private void savePlaybackState() {
		final int currentIndex = getListView().getFirstVisiblePosition();
		final View currentTrackView = getListView().getChildAt(0);
		final int currentTop = currentTrackView == null ? 0 : currentTrackView.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt(LIST_INDEX_KEY, currentIndex);
				editor.putInt(LIST_TOP_KEY, currentTop);
				if(playlist != null) {
					editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The receivers, transport buttons and cache pass rely on this to act only for this list.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Prefers the player's now-playing text and URI while the service is active. Otherwise it
	 * describes the playlist's current item. With neither, it shares listening_to with the screen
	 * title.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if(audioService != null && audioService.isActive()) {
			final String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as a title, though the item URI still is.
			if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}
			final AudioItem item = audioService.getCurrentItem();
			if(item != null) {
				if(shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1) {
			final AudioItem item = playlist.getCurrentItem();
			final String describeItem = describeItem(item);
			shareText = describeItem;
		}
		if(shareText.length() == 0) {
			shareText = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId));
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Before the menu item exists, the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * The pending flag is always cleared, so a later menu build shows no spinner.
	 */
	final void hideRefreshProgress() {
		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the list, restores track-info and refresh state from the bundle, then gets a
	 * playlist. Expandable feeds go through the manager, and other feeds are built locally from
	 * resource arrays. If the manager is already loading or expanding, it only restores the flags
	 * and spinner and waits for the broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		if(themeId == -1) {
			themeId = MenuHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, themeHelper.lookup(this, "gallery"));
			MenuHelper.applyTheme(this, actionBar, themeId);
		}
		final ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21087_background_image);
		}
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		if(backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		boolean trackInfoPending;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			final String bad7Message = "got mLastBad7Html: " + lastHtml;
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// Info counts as pending when a fetch was in flight or the dialog was showing.
			trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if(statusText != null) {
				showTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}
		else {
			trackInfoPending = false;
		}
		autoSelectPending = false;
		// This avoids a second request when the activity is recreated while the manager is still
		// working.
		if(!Podcast21087_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21087_track_types, R.array.Podcast21087_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				long maxAge = 0;
				// While track info is showing or pending, the age limit is 0 instead of one day.
				if(!showingTrackInfo && !trackInfoPending) {
					maxAge = DEFAULT_MAX_AGE_MILLISECS;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable feed is built synchronously and shown at once. getShuffleMode
				// gives SEQUENTIAL here, because a new instance has neither a playlist nor a
				// player.
				final PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander.setPath("Podcast21087/podcast_playlist_596037_341420_21087")
					.setResources(this,
						R.array.Podcast21087_track_files,
						R.array.Podcast21087_track_titles,
						R.array.Podcast21087_track_descriptions,
						R.array.Podcast21087_track_types)
					.setExpandMode(PlaylistExpandMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setDetailActivity("com.mivorio.dev341420.app596037.Podcast21087_Episode")
					.build();
				updateListAdapter(listView);
			}
		}
		else {
			// With no bundle the flags are recomputed; with a bundle they were restored above.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21087_track_types, R.array.Podcast21087_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner is shown only for an expansion, not for a plain load.
			if(Podcast21087_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityTracker.attachLayout(this, rootLayout);
		ActivityTheme.showLaunchNotice(this);
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id carries
	 * the list position. Remote items that are not cached get download, cancel, stream, pause,
	 * stop and rewind entries according to cache state. Other items get play, pause, stop, rewind
	 * and delete according to player state. Without a bound cache service, only share can appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Entries store info.position, not this index; onContextItemSelected adds playlistOffset
		// again.
		final int index = info.position + playlistOffset;
		if(playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(audioCacheService != null) {
				// The download branch needs a remote item that is neither local nor cached;
				// everything else takes the play and delete branch.
				if(item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.getUri())) {
					if(showDownloadOptions) {
						final String pathName = item.getUri();
						boolean canDownload = false;
						if(audioCacheService != null) {
							final CacheState status = audioCacheService.getStatus(pathName);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing. A streaming item gets only the plain download
							// entry, without download-and-play.
							canDownload = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
								&& status != CacheState.PLAYING;
						}
						if(canDownload) {
							if(audioCacheService.getStatus(item.getUri()) != CacheState.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					final String pathName = item.getUri();
					final boolean downloading = audioCacheService != null && audioCacheService.getStatus(pathName) == CacheState.DOWNLOADING;
					if(downloading) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					final String itemTag = item.getUri();
					boolean canStream = false;
					if(audioCacheService != null) {
						final CacheState status = audioCacheService.getStatus(itemTag);
						// Streaming follows the download rule, except that STREAMING excludes it
						// and QUEUED does not.
						canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
							&& status != CacheState.PLAYING;
					}
					if(canStream) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}
					// playingThis needs the player on this playlist with this row as its current
					// index.
					final boolean playingThis = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if(playingThis && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					if(playingThis && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						// When this row is not the player's current track, rewind appears only if
						// the cache holds a positive saved progress.
						final int progress = audioCacheService.getProgress(item.getUri());
						if(progress > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else {
					final boolean playingThis = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					// The state comes from the playlist, which syncServicePlaylist copies from the
					// service.
					final PlayerState state = playlist.getPlayerState();
					// Play is offered unless this exact row is already playing.
					if(!playingThis || state != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if(playingThis) {
						if(state == PlayerState.Playing || state == PlayerState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if(state != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else {
						final int progress = audioCacheService.getProgress(item.getUri());
						if(progress > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only for items the cache reports as cached.
					if(item != null && audioCacheService.isCached(item.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if(allowShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu; the item id is the list position,
	 * turned into a playlist index with playlistOffset. Unknown groups fall through to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;
		if(id != -1) {
			handled = true;
			final int index = id + playlistOffset;
			final int groupId = item.getGroupId();
			switch(groupId) {
			case 1:
				if(allowRingtoneSet) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(allowNotificationSet) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(allowAlarmSet) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if(allowShare) {
					Intent shareIntent;
					if(playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							final String audioDescription = describeItem(audioItem);
							final String shareText = audioDescription.length() == 0 ? getString(R.string.listening_to,
								MenuHelper.getTitle(this, themeId)) : audioDescription;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if(playlist != null) {
					final AudioItem infoAudioItem = playlist.getItem(index);
					if(infoAudioItem != null) {
						infoAudioItem.getTrackType().isLiveStream();
						trackInfoItem = infoAudioItem;
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to choose and start the fetch.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if(playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					// Live streams and local items are never downloaded.
					if(selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream()) {
						// With the cache service bound the download starts directly. Otherwise a
						// DOWNLOAD intent starts the service, and the cache receiver reads the
						// AUTOPLAY extra from its DOWNLOADED broadcast.
						if(audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.getUri(), false, true);
						}
						else {
							final Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selectedItem.getUri());
							downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 12:
				if(playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.getUri(), false, false);
						}
						else {
							final Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selectedItem.getUri());
							downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if(playlist != null && audioCacheService != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				// Pause and stop act only on the row the player is on for this playlist; for any
				// other row they do nothing.
				if(audioService != null && playlist != null
					&& (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.setPlayerType(2);
					audioService.setAutoPlay(true);
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null
					&& (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.setPlayerType(2);
					audioService.setAutoPlay(true);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// Rewind on the playing row seeks the player to 0. On any row it also zeroes the
				// cached progress, so a later playTrack sends a seek to 0.
				if(audioService != null && playlist != null) {
					boolean modified = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.setPlayerType(2);
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						modified = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						modified = true;
					}
					if(modified) {
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteItem(selectedItem.getUri());
						}
						else {
							final Intent deleteIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selectedItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		if(!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Each dialog is built once per id, and onPrepareDialog refills it before every showing.
	 * removeDialog on DIALOG_GETTING_TRACK_INFO forces a new progress dialog the next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_INFORMATION:
			dialog = DialogFactory.createDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogOkListener(this))
				.setOnCancelListener(new DialogCancelListener(this));
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For the info dialog, it shows or hides each section by its text. For the progress dialog, it
	 * starts the fetch that matches the item: stream metadata for live streams, a file read for
	 * bundled assets, and a stream task otherwise. Every showing of the progress dialog therefore
	 * starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			// Fields are written only while showingTrackInfo is true and the view exists;
			// otherwise the dialog keeps its earlier content.
			if(showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackTitle != null && trackTitle.length() > 0) {
						titleText.setText(trackTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description share one pattern. A non-empty value
				// shows the heading, rule and text; null or empty sets all three to GONE so they
				// take no space.
				if(trackArtist != null && trackArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted to the scroll view's queue instead of run inline, so it runs
							// after this method returns and the new text is in place.
							scrollView.post(new ScrollToViewRunnable(this, scrollView));
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.getTrackType().isLiveStream()) {
					final String streamUrl = item.getUri();
					// A URL equal to lastHtml skips the fetch and goes straight to showTrackInfo
					// with empty metadata.
					if(isNewHtml(streamUrl)) {
						trackInfoItem = item;
						final MetadataCallback callback = new MetadataCallback(this, item);
						final MetadataFetchTask2 task = new MetadataFetchTask2(callback);
						// currentTask is set before execute so that a cancel from the progress
						// dialog can reach the task.
						currentTask = task;
						task.execute(streamUrl);
					}
					else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Only bundled assets are read locally; other non-stream items go to
					// StreamTrackTask by URI.
					boolean gettingLocal = item.isAsset();
					if(gettingLocal) {
						final MetadataLoadTask task = new MetadataLoadTask(callback);
						currentTask = task;
						try {
							String assetName = item.getUri();
							final String assetFolder = playlist.getFolder();
							// Asset names are relative to the playlist's folder when it has one.
							// For example, folder "pod" and URI "ep1.mp3" open "pod/ep1.mp3".
							if(assetFolder != null  && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}
							final AssetFileDescriptor fd = getAssets().openFd(assetName);
							task.execute(fd);
						}
						catch(IOException error) {
							error.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if(handler != null) {
								handler.post(new ApplyMetadataRunnable(this, item, TrackMetadata.empty()));
							}
						}
					}
					else {
						final StreamTrackTask task = new StreamTrackTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					}
				}
			}
			else if(handler != null) {
				// With no item, the progress dialog is closed and a toast is shown.
				handler.post(new NoTrackRunnable(this));
			}
		}
	}

	/**
	 * The item is visible only when the player holds this playlist and the list has a current
	 * index, the same test onOptionsItemSelected uses.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
		if(goToCurrent != null) {
			if(playlist != null && audioService != null) {
				final boolean playingThis = playlist.matches(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				goToCurrent.setVisible(playingThis && currentIndex != -1);
			}
			else {
				goToCurrent.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cancels any track info task and drops the references to the player and the background image;
	 * unbinding and unregistering already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService wasBound = audioService;
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Publishes the playlist to the manager and opens the episode screen for the tapped row. The
	 * start runs through ActivityTracker with a DeferredStart, and FLAG_ACTIVITY_CLEAR_TOP reuses
	 * an episode screen already in the task.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		final int index = position + playlistOffset;
		if(index >= 0) {
			final Intent detailsIntent = new Intent(this, Podcast21087_Episode.class);
			detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailsIntent.putExtra("TRACK_INDEX", index);
			Podcast21087_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityTracker.execute(this, new DeferredStart(this, detailsIntent));
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * The scroll position is saved on every pause, so updateListAdapter can restore it later.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Expandable feeds resume from the manager's last recorded status. EXPANDED re-expands, SAVED
	 * reloads with the one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			ActivityTracker.onRestart();
			final PlaylistStatus status = Podcast21087_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	/**
	 * The list state is held until onResume and applied there, after the adapter may have been
	 * set.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		listState = outState.getParcelable(LIST_STATE_KEY);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	/**
	 * Saves the list scroll state and everything onCreate needs to show track info and the refresh
	 * spinner again. The dialog's scroll offset is read from the live scroll view only while info
	 * is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);
		if(trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML_KEY, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					scrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y_KEY, scrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the player through startPlaybackService and binds the cache service, then registers
	 * the four receivers. Each guard skips a step already done, and onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		final ActionBar actionBar = getSupportActionBar();
		MenuHelper.styleActionBar(actionBar, themeId);
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		startPlaybackService();
		// cacheBinding prevents a second bind while the first is still pending.
		if(!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent startCacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast21087$AudioCacheServiceReceiver(this);
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		if(audioServiceReceiver == null) {
			final IntentFilter playerFilter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast21087$AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, playerFilter);
			}
		}
		if(ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast21087$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if(playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast21087$PlaylistManagerReceiver(this);
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Builds a playlist with this feed's path and modes but no resource arrays and publishes it as
	 * the manager's current playlist. It then asks the manager to expand it from the arrays and
	 * save the result. The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast.
	 */
	final void expandPlaylist() {
		final Intent expandIntent = new Intent("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.action.EXPAND");
		expandIntent.setClass(getApplicationContext(), Podcast21087_PlaylistManager.class);
		final PlaylistExpander expander = new PlaylistExpander(this);
		final Playlist playlist = expander.setPath("Podcast21087/podcast_playlist_596037_341420_21087")
			.setExpandMode(PlaylistExpandMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setDetailActivity("com.mivorio.dev341420.app596037.Podcast21087_Episode")
			.build();
		// If the builder returns null, the current list is redrawn instead and no spinner starts.
		if(playlist != null) {
			Podcast21087_PlaylistManager.setCurrentPlaylist(playlist);
			expandIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21087_track_files);
			expandIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21087_track_titles);
			expandIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21087_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21087_track_types);
			expandIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			expandIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			// showRefreshProgress defers the spinner when the menu does not exist yet.
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Saves an expandable playlist, cancels the cache pass, unbinds both services and unregisters
	 * all receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The save is skipped while the manager is saving or expanding; the expand request already
		// saves when it finishes.
		if(playlistExpandable && !Podcast21087_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		final PodcastListAdapter itemsAdapter = (PodcastListAdapter)getListAdapter();
		if(itemsAdapter != null) {
			// The adapter's cache source is detached before the cache service is unbound.
			itemsAdapter.setAdapterSource((AdapterSource)null);
		}
		if(cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing seekBar makes UpdateRunnable and the player receiver stop at their null checks.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	/**
	 * Publishes the playlist as the manager's current playlist and asks the manager to write it to
	 * PLAYLIST_FILENAME.
	 */
	final void savePlaylist() {
		final Intent saveIntent = new Intent("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.action.SAVE");
		saveIntent.setClass(this, Podcast21087_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast21087_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Binds the player once; calls made while bound or binding do nothing. onStart calls it, and
	 * so does the cache receiver after it starts autoplay.
	 */
	final void startPlaybackService() {
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startServiceIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Returns the playlist's mode, else the player's, else SEQUENTIAL, since SHUFFLE_DEFAULT is
	 * false.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		if(result == null) {
			if(playlist != null) {
				result = playlist.getShuffleMode();
			}
			else if(audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = SHUFFLE_DEFAULT ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/*
	 * Helpers of this screen whose names other families also use; nested here so that each
	 * family's call sites reach its own class.
	 */

	/**
	 * Binds the audio service and reconciles its playlist with this screen's.
	 */
	static final class PlayerServiceConnection implements ServiceConnection {
		final Podcast21087 podcast;

		PlayerServiceConnection(Podcast21087 podcast) {
			this.podcast = podcast;
		}

		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder, so a binder of any other type throws
			// ClassCastException.
			podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
			podcast.serviceBound = true;
			if (podcast.playlist != null) {
				final Playlist curPlaylist = podcast.audioService.getPlaylist();
				// A player with no playlist or an empty one takes this playlist. A matching one
				// replaces this screen's copy; a different non-empty one is left untouched.
				if (curPlaylist == null || curPlaylist.size() == 0) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.setPlayerType(2);
				}
				else if (podcast.playlist.matches(curPlaylist)) {
					podcast.playlist = curPlaylist;
					podcast.audioService.setPlayerType(2);
					final PodcastListAdapter adapter = (PodcastListAdapter)podcast.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(curPlaylist);
					}
				}
				// The list is refreshed in both cases, which also runs any pending auto-select now
				// that the player exists.
				podcast.updateListAdapter(podcast.getListView());
			}
			// Recomputes the go-to-current-track item now that the player is available.
			podcast.invalidateOptionsMenu();
		}

		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			podcast.serviceBound = false;
		}
	}

	/**
	 * Binds the cache service, loads this feed's cache file and gives the service to the list.
	 */
	static final class CacheServiceConnection implements ServiceConnection {
		final Podcast21087 podcast;

		CacheServiceConnection(Podcast21087 podcast) {
			this.podcast = podcast;
		}

		public final void onServiceConnected(ComponentName className, IBinder service) {
			podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			podcast.cacheBound = true;
			// The same file the episode screen saves, and the one the LOADED branch of the cache
			// receiver waits for.
			podcast.audioCacheService.loadCache(Podcast21087_Episode.CACHE_FILENAME);
			// An adapter created before the bind gets the cache source now and redraws.
			final PodcastListAdapter adapter = (PodcastListAdapter)podcast.getListAdapter();
			if (adapter != null) {
				adapter.setAdapterSource(podcast.audioCacheService);
				adapter.notifyDataSetChanged();
			}
		}

		public final void onServiceDisconnected(ComponentName className) {
			podcast.cacheBound = false;
			// This clears the reference, so context-menu actions fall back to sending intents to
			// the service.
			podcast.audioCacheService = null;
			final PodcastListAdapter adapter = (PodcastListAdapter)podcast.getListAdapter();
			if (adapter != null) {
				adapter.setAdapterSource(null);
			}
		}
	}

	/**
	 * Shows the player position on the seek bar and time label, once a second while playing.
	 */
	static final class UpdateRunnable implements Runnable {
		final Podcast21087 podcast;

		UpdateRunnable(Podcast21087 podcast) {
			this.podcast = podcast;
		}

		public final void run() {
			if (podcast.audioService == null || podcast.seekBar == null)
				return;
			final int position = podcast.audioService.getPosition();
			podcast.seekBar.setProgress(position);
			if (podcast.timeCurrentView == null) {
				podcast.timeCurrentView = (TextView)podcast.findViewById(R.id.time_current);
			}
			if (podcast.timeCurrentView != null) {
				// A position of -1 is shown as 0:00.
				podcast.timeCurrentView.setText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
			}
			// Stops reposting once the player is no longer playing; something must post the
			// runnable again to resume the updates.
			if (podcast.audioService.isPlaying())
				podcast.seekBar.postDelayed(podcast.updateRunnable, 1000L);
		}
	}

	/**
	 * Cancelling the track info dialog marks the track info as no longer showing.
	 */
	static final class DialogCancelListener implements DialogInterface.OnCancelListener {
		final Podcast21087 podcast;

		DialogCancelListener(Podcast21087 podcast) {
			this.podcast = podcast;
		}

		public final void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the "getting track info" dialog stops the running track info task.
	 */
	static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
		final Podcast21087 podcast;

		ProgressCancelListener(Podcast21087 podcast) {
			this.podcast = podcast;
		}

		public final void onCancel(DialogInterface dialog) {
			// Only an active task is cancelled and the dialog removed; with no task, the dialog
			// simply closes.
			if (podcast.currentTask != null) {
				podcast.currentTask.cancel(true);
				podcast.currentTask = null;
				podcast.trackInfoItem = null;
				podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
	}

	/**
	 * Fills the track info dialog from the item and the media info read from its file or stream.
	 */
	static final class TrackInfoCallback implements DownloadCallback {
		final Podcast21087 podcast;
		final AudioItem item;

		TrackInfoCallback(Podcast21087 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		public final void onInfoLoaded(MediaInfo info) {
			podcast.currentTask = null;
			podcast.trackInfoItem = null;
			// Removing the dialog instead of dismissing it makes the next request build a fresh
			// progress dialog.
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			podcast.trackTitle = item.getTitle();
			// A null info leaves artist, album and year empty.
			podcast.trackArtist = info != null ? info.getArtist() : "";
			podcast.trackAlbum = info != null ? info.getAlbum() : "";
			podcast.trackYear = info != null ? info.getYear() : "";
			podcast.trackShoutcast = "";
			podcast.trackDescription = item.getDescription();
			podcast.showingTrackInfo = true;
			// showingTrackInfo is set before showDialog so that onPrepareDialog fills the fields.
			podcast.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the "getting track info" dialog when there is no item to get it for.
	 */
	static final class NoTrackRunnable implements Runnable {
		final Podcast21087 podcast;

		NoTrackRunnable(Podcast21087 podcast) {
			this.podcast = podcast;
		}

		public final void run() {
			podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Background pass over the playlist once the cache file is loaded. It uncaches completed items
	 * whose file is gone, starts queued downloads and syncs statuses with the player. It returns
	 * whether any entry changed.
	 */
	static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
		final Podcast21087 podcast;

		CacheLoadTask(Podcast21087 podcast) {
			this.podcast = podcast;
		}

		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// These are read once, so later changes on the main thread do not reach this pass.
			final Playlist playlist = podcast.playlist;
			final AudioCacheService cache = podcast.audioCacheService;
			if (playlist == null || cache == null)
				return Boolean.FALSE;
			final AudioService player = podcast.audioService;
			final boolean storageReady = StorageChecker.isExternalStorageAvailable();
			final boolean storageWritable = StorageChecker.isStorageWritable();
			// The player-driven steps run only while the player holds this playlist.
			final boolean samePlaylist = player != null && playlist.matches(player.getPlaylist());
			final AudioItem current = samePlaylist ? player.getCurrentItem() : null;
			// Cancellation is checked before each item, so cancel(true) from a new LOADED
			// broadcast or from onStop ends the loop between items.
			for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
				final AudioItem item = playlist.getItem(i);
				if (item == null) {
					continue;
				}
				final String uri = item.getUri();
				final boolean isCurrent = item.isSameAs(current);
				if (cache.contains(uri)) {
					final CacheItem cacheItem = cache.getItem(uri);
					final CacheState state = cacheItem.getState();
					if (cacheItem.isComplete()) {
						// A completed item stays cached only while its file can be reached.
						if (!(storageReady && podcast.isCachedFileAvailable(uri))) {
							cache.setCached(uri, false);
							changed = true;
						}
					}
					// Without a player only the uncaching step runs.
					if (player != null) {
						if (state == CacheState.QUEUED) {
							// A queued item is downloaded only with writable storage, a remote
							// source and no stream-only flag.
							if (storageWritable && item.isRemote() && !item.isStreamOnly()) {
								cache.startDownload(uri, false, false);
							}
						}
						else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !isCurrent) {
							cache.setStatus(uri, CacheState.STOPPED);
							changed = true;
						}
					}
				}
				// The current item's status follows the player.
				if (isCurrent) {
					if (player.isPlaying()) {
						cache.setStatus(uri, player.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
						changed = true;
					}
					else if (player.isPaused()) {
						cache.setStatus(uri, CacheState.PAUSED);
						changed = true;
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		protected final void onPostExecute(Boolean changed) {
			// A cancelled, null or unchanged result skips the redraw.
			if (isCancelled() || changed == null || !changed.booleanValue()) {
				return;
			}
			final BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
