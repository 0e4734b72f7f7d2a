/*
 * List screen for one podcast's episodes: it builds or loads the playlist, shows it through a list
 * adapter, and drives playback and downloads through two bound services, an audio service and an
 * audio cache service. onStart binds both services and registers four broadcast receivers, and
 * onStop saves, unbinds and unregisters, so the receivers act only between those calls. Loading
 * and expansion run in a playlist manager service whose broadcasts return the result through
 * getCurrentPlaylist. Context-menu group ids link onCreateContextMenu to onContextItemSelected,
 * and track details are fetched by background tasks into two managed dialogs.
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

public class Podcast21086 extends SherlockListActivity
  implements View.OnClickListener {
  /**
   * When false, the download entries are left out of the context menu for remote items.
   */
  private static boolean showDownloadOptions = true;
  private static ThemeHelper themeHelper = new ThemeHelper();
  /**
   * startCacheSync cancels this task before replacing it, and onStop cancels and clears it.
   */
  MetadataFetchTask cacheSyncTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URI checked before fetching stream metadata: an item whose URI equals it gets empty metadata
   * instead of a fetch. Saved and restored with the instance state; volatile makes a write from
   * another thread visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track type and file arrays allow expansion; it gates the refresh action, saving
   * in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When set, updateListAdapter or the service connection may play track 0 and then clear it;
   * onCreate starts it false.
   */
  boolean needsInitialSync;
  private boolean retainingInstance;
  /**
   * List scroll state taken in onRestoreInstanceState and applied once in onResume, then dropped.
   */
  private Parcelable listState;
  /**
   * Null until onCreateOptionsMenu finds the refresh action, and set back to null when the menu
   * has none.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
   * applies it once the item exists.
   */
  private boolean showRefreshProgress;
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should show content; onPrepareDialog fills it only then, and
   * the dialog buttons clear it.
   */
  boolean showingTrackInfo;
  /**
   * Private and never assigned, so it stays 0 and a list position equals a playlist index.
   */
  private int headerCount;
  /**
   * May be swapped for the service's own instance when the two match, so the screen and the
   * service then share one object.
   */
  Playlist playlist;
  AdapterSource listAdapterSource;
  SeekBar progressBar;
  TextView currentTimeView;
  private TextView trackTitleView;
  private ImageView backgroundImage;
  private String statusText;
  /**
   * Set on connection and cleared in onDestroy; a disconnect only clears audioServiceBound and
   * keeps this reference.
   */
  AudioService audioService;
  private Podcast21086$AudioServiceReceiver audioServiceReceiver;
  boolean audioCacheBound;
  /**
   * True from the bindService call until onStop, which unbinds when either this or audioCacheBound
   * is set.
   */
  private boolean audioCacheBinding;
  AudioCacheService audioCacheService;
  private Podcast21086$AudioCacheServiceReceiver audioCacheReceiver;
  private Podcast21086$SetRingtoneReceiver setRingtoneReceiver;
  private Podcast21086$PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * -1 means not yet resolved; onCreate looks it up once and menus and share text use it.
   */
  int themeId = -1;
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * One toast is reused, so quick repeat-mode taps replace its text instead of queueing several
   * toasts.
   */
  private Toast statusToast = null;
  boolean audioServiceBound = false;
  /**
   * Set when bindService is called and cleared in onStop; a pending bind is unbound there as well,
   * and it stops startAudioService from binding twice.
   */
  private boolean serviceBindPending = false;
  /**
   * These flags gate the matching context-menu groups; only shareMenuEnabled starts true.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = false;
  boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so posted runnables run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  private int lastRotation = -1;
  /**
   * Each connection is created once per activity, so bindService and the later unbindService in
   * onStop use the same object, as unbinding requires.
   */
  private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
  private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
  private ProgressTicker playlistWatcher = new ProgressTicker(new PlaylistChangeListener(this));
  Runnable refreshRunnable = new RefreshRunnable(this);

  /**
   * Dialog ids for showDialog; onCreateDialog also handles id 0 through DialogFactory.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_FETCHING_TRACK_INFO = 3;

  // Static accessors used by the receiver and helper classes of this activity.
  static String formatPosition(int millis) {
    return TimeFormatter.formatMillis(millis);
  }

  /**
   * Builds the share sentence for an item: the title, then artist, album and date in parentheses
   * joined by commas, then a space and the URI, all passed into the listening_to string. Example:
   * title T with album A and no artist or date gives "T (A) " followed by the URI. A missing title
   * falls back to the URI alone; a null item, or one with no title and no URI, gives an empty
   * text.
   */
  private String describeTrack(AudioItem item) {
    String text;
    if (item != null) {
      String title = item.getTitle();
      if (title != null && title.length() > 0) {
        String artist = item.getArtist();
        String album = item.getAlbum();
        String date = item.getDate();
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasArtist || hasAlbum || hasDate) {
          String detailed = title + " (";
          if (hasArtist) {
            detailed = detailed + artist;
            if (hasAlbum) {
              detailed = detailed + ", " + album;
            }
            if (hasDate) {
              // The stored date is parsed by DateParser and shown as an abbreviated date in the
              // device's locale.
              detailed = detailed + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            detailed = detailed + album;
            if (hasDate) {
              detailed = detailed + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasDate) {
            detailed = detailed + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = detailed + ")";
        }
        // title is non-empty on this path, so a space always separates it from the URI.
        text = (title.length() > 0 ? title + " " : title) + item.getUri();
      } else {
        String uri = item.getUri();
        if (uri != null && uri.length() > 0) {
          text = item.getUri();
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Checks storage, playlist, item, live stream and phone support in that order and shows a toast
   * for the first failure. Only when all pass is SetRingtoneService started with the item, the
   * playlist folder and the sound type; its answer comes back as a SetRingtoneReceiver broadcast.
   */
  private void setSoundAsType(int index, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.getTrackType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A device counts as having a phone unless the telephony service reports
            // PHONE_TYPE_NONE; a null manager also counts as a phone. Only ringtones are refused
            // without a phone, while notification and alarm sounds still go through.
            boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
            if (!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as
   * MAX_AGE_MILLISECS; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.LOAD", null, this, Podcast21086_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21086_playlist.json");
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Creates the adapter on the first call; later calls point the existing one at the current
   * playlist and, if bound, the cache service. It then restores the scroll saved by
   * savePreferences and handles a pending initial sync. A null listView does nothing.
   */
  private void updateListAdapter(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21086));
      } else {
        PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
          if (audioCacheService != null) {
            adapter.setAdapterSource(audioCacheService);
          }
        }
      }
      // listIndex and listTop are written by savePreferences; the defaults 0 and 0 put the list at
      // its top.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        int listTop = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(listIndex, listTop);
      }
      if (needsInitialSync && playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||: a stopped service always starts track 0, a paused one only
        // when it is paused on another playlist, and a playing service is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(0);
        }
        needsInitialSync = false;
      }
    }
  }

  /**
   * Clears the pending task and item, then posts the display step to the UI thread, so it runs
   * after the calling callback returns.
   */
  private void fetchTrackInfo(AudioItem item, TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new TrackInfoReadyRunnable(this, item, metadata));
    }
  }

  static void refreshListAdapter(Podcast21086 podcast, ListView listView) {
    podcast.updateListAdapter(listView);
  }

  /**
   * Fills the track-info fields for a stream. Non-empty metadata puts the song title two line
   * separators below the item title when there is one, and builds a five-line status block: online
   * or offline, current and unique listeners, peak, maximum and bitrate. The empty test compares
   * by reference with TrackMetadata.empty(). Artist, album and year are cleared in every case and
   * the description comes from the item.
   */
  static void applyTrackMetadata(Podcast21086 podcast, AudioItem item, TrackMetadata metadata) {
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        podcast.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        podcast.trackInfoTitle = item.getTitle();
      }
      // A non-zero stream status reads as online; 0 reads as offline.
      podcast.trackInfoShoutcast = new StringBuilder()
        .append(metadata.getStreamStatus() != 0
          ? podcast.getString(R.string.metadata_status_online)
          : podcast.getString(R.string.metadata_status_offline))
        .append(lineSeparator)
        .append(podcast.getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
        .append(lineSeparator)
        .append(podcast.getString(R.string.metadata_peak_listeners,
          Integer.valueOf(metadata.getPeakListeners())))
        .append(lineSeparator)
        .append(podcast.getString(R.string.metadata_max_listeners,
          Integer.valueOf(metadata.getMaxListeners())))
        .append(lineSeparator)
        .append(podcast.getString(R.string.metadata_bitrate,
          Integer.valueOf(metadata.getBitrate()))).toString();
    } else {
      podcast.trackInfoTitle = item.getTitle();
      podcast.trackInfoShoutcast = "";
    }
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoDescription = item.getDescription();
  }

  /**
   * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes; with no stored
   * value it falls back to OFF. A stored name that is not a RepeatMode constant makes valueOf
   * throw.
   */
  final RepeatMode getRepeatMode() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", Context.MODE_PRIVATE);
    String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    return savedMode != null ? RepeatMode.valueOf(savedMode) : getDefaultRepeatMode();
  }

  /**
   * Applies the mode to the service and the playlist when present, stores it with commit so
   * getRepeatMode reads it back, then shows message in the shared toast. The options menu passes
   * null, which shows nothing.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  static boolean isPositionLoggingEnabled() {
    return false;
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and the file at the service's
   * path exists.
   */
  static boolean isCachedFileAvailable(Podcast21086 podcast, String uri) {
    return podcast.audioCacheService != null && uri != null && uri.length() > 0
      && new File(podcast.audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * A null URL gives false, so onPrepareDialog then shows empty metadata rather than fetching.
   */
  private boolean differsFromLastHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Sets the playlist's current index, then reads the item from the adapter at the same index,
   * which lines up because headerCount is 0. The PLAY intent carries TRACK_INDEX, plus SEEK_TO
   * when the cache has a stored progress of 0 or more for the URI. With no item or no service only
   * the index changes.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = (AudioItem) getListAdapter().getItem(index);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.setPlayerType(2);
      audioService.setAutoPlay(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", index);
      if (audioCacheService != null) {
        int progress = audioCacheService.getProgress(item.getUri());
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      // Dropping the cached view makes the next setStatusText look the title view up again.
      trackTitleView = null;
      // The play intent doubles as the bind intent; serviceBindPending stops another bind before
      // onServiceConnected runs.
      if (!audioServiceBound) {
        serviceBindPending = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  static void postTrackMetadata(Podcast21086 podcast, AudioItem item, TrackMetadata metadata) {
    podcast.fetchTrackInfo(item, metadata);
  }

  // Keeps the service's current track when it plays the same playlist, then hands the playlist over.
  static void syncServicePlaylist(Podcast21086 podcast, Playlist playlist) {
    if (podcast.audioService != null && playlist != null) {
      Playlist servicePlaylist = podcast.audioService.getPlaylist();
      // A service without a playlist skips the index work and is simply handed this playlist
      // below.
      if (servicePlaylist != null) {
        Playlist.prepare();
        // equals is checked against the screen's field and matches against the argument. If the
        // service list is not the screen's and does not match the new one, the method returns and
        // the service keeps its own list.
        if (!servicePlaylist.equals(podcast.playlist)) {
          if (!servicePlaylist.matches(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service list's index is used only when its item is the service's current item.
          // Otherwise the current item is looked up in the new playlist, first as an item and then
          // by URI. Example: a service on index 4 playing an item whose URI sits at 2 in the new
          // list gives 2.
          if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), podcast.audioService.getCurrentItem())) {
            AudioItem currentItem = podcast.audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.getUri());
              }
            } else {
              index = -1;
            }
          }
          // Only an index the new playlist accepts is applied; -1 leaves its current index as it
          // was.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The player state is copied so the rows show the service's state.
        playlist.setPlayerState(podcast.audioService.getState());
      }
      podcast.audioService.setPlaylist(playlist);
      podcast.audioService.setPlayerType(2);
    }
  }

  /**
   * Keeps the text for onSaveInstanceState and caches the title view; playTrackAt and onStop reset
   * the cache so the view is found again.
   */
  private void setStatusText(String text) {
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  static boolean isNowPlayingLoggingEnabled() {
    return false;
  }

  static boolean checkHtmlChanged(Podcast21086 podcast, String url) {
    return podcast.differsFromLastHtml(url);
  }

  /**
   * Maps the three RingtoneManager types to labels; any other type throws
   * IllegalArgumentException.
   */
  private String soundTypeLabel(int soundType) {
    String label;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return label;
  }

  static boolean shouldAutoPlay() {
    return true;
  }

  /**
   * Sets the scroll to 0 and returns it; the two clear helpers below follow the same
   * store-and-return form for the nested classes.
   */
  static int resetTrackInfoScroll(Podcast21086 podcast) {
    podcast.trackInfoScrollY = 0;
    return 0;
  }

  static RepeatMode getDefaultRepeatMode() {
    return RepeatMode.OFF;
  }

  static AudioItem clearTrackInfoItem(Podcast21086 podcast) {
    podcast.trackInfoItem = null;
    return null;
  }

  static boolean isPlaylistLoggingEnabled() {
    return false;
  }

  static TrackInfoTask clearTrackInfoTask(Podcast21086 podcast) {
    podcast.trackInfoTask = null;
    return null;
  }

  /**
   * Builds the playlist from the bundled resource arrays with manual expansion, the current
   * shuffle mode and repeat OFF, publishes it with setCurrentPlaylist, and asks the manager to
   * expand and then save it. The answer returns to PlaylistManagerReceiver as PLAYLIST_EXPANDED or
   * ERROR, which stops the spinner started here. If the builder returns null the user is told and
   * the list keeps the old playlist.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Podcast21086_PlaylistManager.class);
    Playlist playlist = new PlaylistExpander(this).setPath("Podcast21086/podcast_playlist_596037_341420_21086")
      .setExpandMode(PlaylistExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
      .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21086_Episode").build();
    if (playlist != null) {
      Podcast21086_PlaylistManager.setCurrentPlaylist(playlist);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast21086_track_files);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast21086_track_titles);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast21086_track_descriptions);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast21086_track_types);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
        "Podcast21086_playlist.json");
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAnimation();
    } else {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(getListView());
    }
  }

  /**
   * Takes the mode from the playlist, then from the service, then SEQUENTIAL. The local starts
   * null, so the first test always passes.
   */
  final ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.getShuffleMode();
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * listTop is the first visible row's pixel offset, so setSelectionFromTop in updateListAdapter
   * restores the exact scroll; it is 0 when the list shows no row. Player state and current track
   * are stored only with a playlist, and commit writes at once.
   */
  private void savePreferences() {
    int listIndex = getListView().getFirstVisiblePosition();
    View firstChild = getListView().getChildAt(0);
    int listTop = firstChild == null ? 0 : firstChild.getTop();
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        editor.putInt("listTop", listTop);
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True only when both exist and the playlist matches the service's; the receivers and prev and
   * next use it to decide whether the service is in charge.
   */
  final boolean isServicePlayingThisList() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * While the service is active, shares the now-playing text, unless it is empty or the no-track
   * string, followed by the current item's URI. Otherwise it uses describeTrack on the playlist's
   * current item. With nothing found the screen title goes into listening_to. Example: now playing
   * X with URI U gives listening_to(X), a space, then U.
   */
  private Intent buildShareIntent() {
    String shareText = "";
    if (audioService != null && audioService.isActive()) {
      String nowPlaying = audioService.getNowPlayingText();
      if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
        shareText = getString(R.string.listening_to, nowPlaying);
      }
      AudioItem currentItem = audioService.getCurrentItem();
      if (currentItem != null) {
        if (shareText.length() > 0) {
          shareText = shareText + " ";
        }
        shareText = shareText + currentItem.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      shareText = describeTrack(playlist.getCurrentItem());
    }
    String text = shareText.length() == 0 ? getString(R.string.listening_to, MenuHelper.getTitle(this, themeId)) : shareText;
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    return intent;
  }

  /**
   * Caches the elapsed-time view on first use; a layout without it skips the update.
   */
  static void setCurrentTimeText(Podcast21086 podcast, String text) {
    if (podcast.currentTimeView == null) {
      podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
    }
    if (podcast.currentTimeView != null) {
      podcast.currentTimeView.setText(text);
    }
  }

  /**
   * Swaps the refresh action for an indeterminate progress layout and clears any pending request.
   */
  private void showRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      showRefreshProgress = false;
    } else {
      // The refresh action is not created yet; start the progress once the menu exists.
      showRefreshProgress = true;
    }
  }

  static void showStatusText(Podcast21086 podcast, String text) {
    podcast.setStatusText(text);
  }

  /**
   * Also clears a pending request, so a later onCreateOptionsMenu does not restart the spinner.
   */
  final void hideRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    showRefreshProgress = false;
  }

  /**
   * cancel(true) may interrupt the old task, so the activity holds one sync task at a time. It
   * runs after each service connection and after this podcast's cache file loads.
   */
  static void startCacheSync(Podcast21086 podcast) {
    if (podcast.cacheSyncTask != null) {
      podcast.cacheSyncTask.cancel(true);
    }
    podcast.cacheSyncTask = new MetadataFetchTask(podcast);
    if (podcast.cacheSyncTask != null) {
      podcast.cacheSyncTask.execute(new Void[0]);
    }
  }

  /**
   * The manager takes the playlist from the shared current-playlist slot, so it is published
   * before the service starts.
   */
  final void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.SAVE", null, this, Podcast21086_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21086_playlist.json");
    Podcast21086_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Binds with the START action and player type 2; the pending flag stops a second bind before
   * onServiceConnected arrives.
   */
  final void startAudioService() {
    if (!audioServiceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  static void playFirstTrack(Podcast21086 podcast) {
    podcast.playTrackAt(0);
  }

  static boolean clearInitialSync(Podcast21086 podcast) {
    podcast.needsInitialSync = false;
    return false;
  }

  static AdapterSource clearAdapterSource(Podcast21086 podcast) {
    podcast.listAdapterSource = null;
    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // The tracker sees the back press before the activity handles it.
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Transport controls and mode indicators. Play uses the playlist's current index, or 0 without a
   * playlist; pause and stop need a bound service. Prev and next go to the service only when it
   * plays this list; otherwise they move the playlist's index and redraw, or show a toast with no
   * playlist.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.setPlayerType(2);
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
          startService(intent);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        if (isServicePlayingThisList()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isServicePlayingThisList()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle_box) {
        ShuffleMode shuffleMode;
        String statusText;
        // Shuffle toggles on the playlist only, not on the service; the toast shows only when a
        // playlist exists.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          shuffleMode = ShuffleMode.SHUFFLE;
          statusText = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = ShuffleMode.SEQUENTIAL;
          statusText = getString(R.string.audio_shuffle_is_off);
        }
        if (playlist != null) {
          playlist.setShuffleMode(shuffleMode);
          Toast.makeText(this, statusText, Toast.LENGTH_SHORT).show();
        }
      } else if (viewId == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        switch (repeatMode) {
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
   * The item id is the list position stored by onCreateContextMenu and the group id picks the
   * action. Each listed group returns true even when a guard skips its action; unknown groups go
   * to super.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    Intent intent = null;
    boolean handled;
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      int index = itemId + headerCount;
      switch (menuItem.getGroupId()) {
        case 1:
          if (ringtoneMenuEnabled) {
            setSoundAsType(index, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            setSoundAsType(index, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            setSoundAsType(index, RingtoneManager.TYPE_ALARM);
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem item = playlist.getItem(index);
              if (item != null) {
                String description = describeTrack(item);
                String shareText = description.length() == 0
                  ? getString(R.string.listening_to, MenuHelper.getTitle(this, this.themeId)) : description;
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
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              item.getTrackType().isLiveStream();
              trackInfoItem = item;
              // Only records the item; onPrepareDialog for this dialog then starts the fetch that
              // fits the item's type.
              showDialog(DIALOG_FETCHING_TRACK_INFO);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isRemote() && !item.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                // The bound cache service starts the download directly; the third argument is true
                // here and false in group 12, in step with the AUTOPLAY extra of the fallback
                // intent, and the break skips that fallback.
                audioCacheService.startDownload(item.getUri(), false, true);
                break;
              }
              // Without a bound cache service the download is requested by intent;
              // AudioCacheServiceReceiver later plays it when AUTOPLAY is true.
              Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", item.getUri());
              downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isRemote() && !item.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(item.getUri(), false, false);
                break;
              }
              Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", item.getUri());
              downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              audioCacheService.cancelDownload(item.getUri());
            }
          }
          break;
        case 14:
          playTrackAt(index);
          break;
        case 15:
          playTrackAt(index);
          break;
        case 16:
          // Pause and stop act only on the current track of a matching playlist, which is the same
          // condition onCreateContextMenu uses to offer them.
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.setPlayerType(2);
            audioService.setAutoPlay(true);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.setPlayerType(2);
            audioService.setAutoPlay(true);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            // The current track of a matching list is sought to 0 in the service. In both branches
            // the cache's stored progress is reset to 0, so playTrackAt adds SEEK_TO 0 the next
            // time. The rows redraw only when something changed.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.setPlayerType(2);
              audioService.setAutoPlay(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(index), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(index), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              if (audioCacheService != null) {
                // As with downloads, the bound service deletes directly; otherwise a DELETE intent
                // goes out and the DELETED broadcast comes back to the receiver.
                audioCacheService.deleteItem(item.getUri());
                break;
              }
              Intent deleteIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", item.getUri());
              startService(deleteIntent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.audio_list);
    // The theme is resolved only once; -1 marks it as unset.
    if (themeId == -1) {
      themeId = MenuHelper.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      MenuHelper.setupActionBar(actionBar, false, themeHelper.lookup(this, "gallery"));
      MenuHelper.applyTheme(this, actionBar, themeId);
    }
    ListView listView = getListView();
    registerForContextMenu(listView);
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21086_background_image);
    }
    boolean fetchingTrackInfo;
    if (bundle != null) {
      boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was running; fetchingTrackInfo is also true when the
      // info dialog was showing.
      fetchingTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      showRefreshProgress = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      fetchingTrackInfo = false;
    }
    needsInitialSync = false;
    // When the manager is idle, an expandable playlist is loaded from the saved file and a fixed
    // one is built from the resource arrays at once. While it is busy, its pending result will
    // arrive through PlaylistManagerReceiver, so only the flags and the spinner are set.
    if (!Podcast21086_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21086_track_types, R.array.Podcast21086_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age is one day normally and 0 when track info is showing or being fetched.
        loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        playlist = new PlaylistExpander(this).setPath("Podcast21086/podcast_playlist_596037_341420_21086")
          .setResources(this, R.array.Podcast21086_track_files, R.array.Podcast21086_track_titles,
            R.array.Podcast21086_track_descriptions, R.array.Podcast21086_track_types)
          .setExpandMode(PlaylistExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
          .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21086_Episode").build();
        updateListAdapter(listView);
      }
    } else {
      // A restored bundle already holds both flags, so they are recomputed only on a fresh start.
      if (bundle == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21086_track_types,
          R.array.Podcast21086_track_files);
      }
      if (Podcast21086_PlaylistManager.isExpanding(this)) {
        showRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityTracker.attachLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
    ActivityTheme.showLaunchNotice(this);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The rotation is recorded for later comparison; a null display leaves it at -1.
      lastRotation = display.getRotation();
    }
  }

  /**
   * Builds per-item entries whose group ids match onContextItemSelected and whose item id is the
   * list position. A remote, non-local item not yet cached gets download, cancel, stream, pause,
   * stop and rewind choices from its cache state. Other items get play, pause, stop, rewind and
   * delete from the playlist's player state. Without a bound cache service only share is offered.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int position = info.position;
    int index = headerCount + position;
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        if (item != null && item.isRemote() && !item.isLocal()
          && !audioCacheService.isCached(item.getUri())) {
          if (showDownloadOptions) {
            String url = item.getUri();
            CacheState cacheState;
            // Download is offered unless the item is queued, downloading, downloaded or playing;
            // download-and-play is left out while it is streaming.
            boolean canDownload = audioCacheService != null
              && (cacheState = audioCacheService.getStatus(url)) != CacheState.QUEUED
              && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED
              && cacheState != CacheState.PLAYING;
            if (canDownload) {
              if (audioCacheService.getStatus(item.getUri()) != CacheState.STREAMING) {
                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, info.position, 0, R.string.audio_context_menu_download);
            }
          }
          String itemUrl = item.getUri();
          if (audioCacheService != null && audioCacheService.getStatus(itemUrl) == CacheState.DOWNLOADING) {
            menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
          }
          String itemUrl2 = item.getUri();
          CacheState state;
          // Streaming is offered unless the item is already streaming, downloading, downloaded or
          // playing.
          boolean canStream = audioCacheService != null
            && (state = audioCacheService.getStatus(itemUrl2)) != CacheState.STREAMING
            && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
          if (canStream) {
            menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
          }
          boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(index);
          if (isCurrent && audioService.isPlaying()) {
            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
          }
          // For the current track, rewind needs a service position above 0. For any other track it
          // needs a stored cache progress above 0.
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.getUri()) > 0) {
            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(index);
          PlayerState playerState = playlist.getPlayerState();
          // Play is offered unless this is the current track and the playlist says it is playing.
          if (!isCurrent || playerState != PlayerState.Playing) {
            menu.add(15, info.position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent) {
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
              menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != PlayerState.Stopped) {
              menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.getUri()) > 0) {
            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only for items the cache service reports as cached.
          if (item != null && audioCacheService.isCached(item.getUri())) {
            menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareMenuEnabled) {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Id 2 keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState. Id
   * 3 is an indeterminate progress dialog whose cancel stops the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 0:
        dialog = DialogFactory.createDialog(this);
        break;
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
          .setOnCancelListener(new TrackInfoCancelListener(this)).create();
        break;
      case DIALOG_FETCHING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share provider gets an intent built now, so it reflects the state when the menu is
   * created. The refresh item is kept only when needRefreshAction is set, and a spinner requested
   * earlier is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareProvider != null) {
          shareProvider.setShareHistoryFileName("share_history.xml");
          shareProvider.setShareIntent(buildShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    MenuHelper.addCommonItems(inflater, menu, true);
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (showRefreshProgress) {
        showRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The tracker is told before the activity finishes destroying.
    ActivityTracker.onDestroy(this);
    super.onDestroy();
    // Cancels any running fetch and drops the references so no late callback reaches this
    // activity's fields.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    if (backgroundImage != null) {
      // Clears the image and background drawables before the view is released.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * Opens the episode screen for the tapped index, publishing the playlist through
   * setCurrentPlaylist first; CLEAR_TOP brings back an episode screen already on the stack. A
   * negative index does nothing.
   */
  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    int index = headerCount + position;
    if (index >= 0) {
      Intent intent = new Intent(this, Podcast21086_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", index);
      Podcast21086_PlaylistManager.setCurrentPlaylist(playlist);
      ActivityTracker.execute(this, new DeferredStart(this, intent));
    }
    super.onListItemClick(listView, view, position, id);
  }

  /**
   * Stop, preferences, refresh, share and go-to-current are handled here. Repeat items count as
   * handled only with a playlist, and the shuffle items report not handled. Anything not handled
   * goes to MenuHelper and then to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      case R.id.refresh:
        // The scroll is saved first, so the list returns to the same place after the expanded
        // playlist arrives.
        savePreferences();
        expandPlaylist();
        handled = true;
        break;
      case R.id.share:
        startActivity(buildShareIntent());
        handled = true;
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
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          boolean sameList = playlist.matches(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          // The current track is shown only when the service plays this list and an index is set,
          // the same test onPrepareOptionsMenu uses to show the item.
          if (sameList && currentIndex != -1) {
            Intent intent = new Intent(this, Podcast21086_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast21086_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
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
    // Saves the scroll and the player state on every pause, and the next updateListAdapter
    // restores the scroll.
    savePreferences();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each of its five sections is shown only when its text is non-empty and
   * hidden with GONE otherwise. For the fetching dialog it starts a task chosen by item type:
   * stream metadata for live streams, asset tags for packaged files, and a remote tag read for
   * everything else.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting waits until the scroll view is laid out before restoring trackInfoScrollY.
              scrollView.post(new ScrollViewRunnable(this, scrollView));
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
    } else if (id == DIALOG_FETCHING_TRACK_INFO) {
      AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.getTrackType().isLiveStream()) {
          // A live stream whose URI equals lastBadHtml is not fetched again; empty metadata is
          // shown instead.
          if (differsFromLastHtml(item.getUri())) {
            trackInfoItem = item;
            TrackFetchCallback callback = new TrackFetchCallback(this, item);
            MetadataFetchTask2 fetchTask = new MetadataFetchTask2(callback);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[]{item.getUri()});
          } else {
            fetchTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          trackInfoItem = item;
          TrackInfoCallback callback = new TrackInfoCallback(this, item);
          if (item.isAsset()) {
            MetadataLoadTask loadTask = new MetadataLoadTask(callback);
            trackInfoTask = loadTask;
            try {
              String uri = item.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
              // uses the URI alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              // On a failed asset open, the task and item are cleared and an error runnable is
              // posted to the UI thread.
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new TrackFetchErrorRunnable(this, item));
              }
            }
          } else {
            StreamTrackTask streamTrackTask = new StreamTrackTask(callback);
            trackInfoTask = streamTrackTask;
            streamTrackTask.execute(new String[]{item.getUri()});
          }
        }
      } else if (mainHandler != null) {
        // With no item, a runnable posted to the UI thread closes the dialog and shows a toast.
        mainHandler.post(new NoTrackRunnable(this));
      }
    }
  }

  /**
   * Shows the go-to-current item only when the service plays this list and a current index is set.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
    if (currentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        currentTrackItem.setVisible(sameList && currentIndex != -1);
      } else {
        currentTrackItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For an expandable playlist, the manager's stored status decides: EXPANDED expands again,
    // SAVED reloads with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      ActivityTracker.onRestart();
      PlaylistStatus status = Podcast21086_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
    // Kept until onResume, which applies it once the list exists.
    listState = bundle.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Saves the keys that onCreate reads back, so a changed key name here must change there too. The
   * dialog's scroll offset is saved only while the info dialog shows, and otherwise onCreate reads
   * the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    listState = getListView().onSaveInstanceState();
    bundle.putParcelable("listState", listState);
    if (trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Each receiver is registered only when its field is null, and onStop nulls them, so there is
    // one registration per start and stop cycle.
    super.onStart();
    ActivityTracker.onStart(this);
    MenuHelper.styleActionBar(getSupportActionBar(), themeId);
    // The default play mode is read on every start, so a change made in the preferences screen
    // applies on return.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    startAudioService();
    if (!audioCacheBound && !audioCacheBinding) {
      audioCacheBinding = true;
      bindService(new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this,
        AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioCacheReceiver == null) {
      // The actions added here are the ones AudioCacheServiceReceiver compares against; an action
      // missing from a filter never reaches its receiver.
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new Podcast21086$AudioCacheServiceReceiver(this);
      if (audioCacheReceiver != null) {
        registerReceiver(audioCacheReceiver, filter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast21086$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Podcast21086$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Podcast21086$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Podcast21086_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A pending bind is unbound as well, since bindService already registered the connection.
    if (audioServiceBound || serviceBindPending) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      serviceBindPending = false;
    }
    PodcastListAdapter adapter = (PodcastListAdapter) getListAdapter();
    if (adapter != null) {
      // The adapter lets go of the cache service before it is unbound.
      adapter.setAdapterSource(null);
    }
    if (audioCacheBound || audioCacheBinding) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheBinding = false;
    }
    if (audioCacheReceiver != null) {
      unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next start looks them up in the current layout.
    trackTitleView = null;
    progressBar = null;
    hideRefreshAnimation();
    ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  // Helpers of this activity. They are nested here because other families
  // construct helpers of the same names with their own screens.

  /**
   * Binds the list screen to the audio service. It hands over the screen's playlist, or adopts the
   * service's own copy of it, and plays the first track when the screen asked for that.
   */
  static final class AudioServiceConnection implements ServiceConnection {
    final Podcast21086 podcast;

    AudioServiceConnection(Podcast21086 podcast) {
      this.podcast = podcast;
    }

    /**
     * Takes the service from the binder. An empty service playlist gets the screen's playlist. A
     * matching one replaces the screen's, so both share one instance and the adapter is pointed at
     * it. A different non-empty list is left alone. The sync task restarts in each case where the
     * screen has a playlist.
     */
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
      podcast.audioServiceBound = true;
      Podcast21086.isPositionLoggingEnabled();
      if (podcast.playlist != null && podcast.audioService != null) {
        Playlist servicePlaylist = podcast.audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          podcast.audioService.setPlaylist(podcast.playlist);
          podcast.audioService.setPlayerType(2);
          podcast.audioService.setAutoPlay(Podcast21086.shouldAutoPlay());
        } else if (podcast.playlist.matches(servicePlaylist)) {
          podcast.playlist = servicePlaylist;
          podcast.audioService.setPlayerType(2);
          podcast.audioService.setAutoPlay(Podcast21086.shouldAutoPlay());
          PodcastListAdapter adapter = (PodcastListAdapter) podcast.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        Podcast21086.startCacheSync(podcast);
        if (podcast.needsInitialSync) {
          Podcast21086.playFirstTrack(podcast);
          Podcast21086.clearInitialSync(podcast);
        }
      }
      // The menu is rebuilt even without a playlist, so go-to-current reflects the new service.
      podcast.invalidateOptionsMenu();
    }

    // Only the flag is cleared; the audioService reference is kept.
    public final void onServiceDisconnected(ComponentName name) {
      podcast.audioServiceBound = false;
    }
  }

  /**
   * Binds the cache service, loads this podcast's cache file and gives the service to the list
   * adapter.
   */
  static final class AudioCacheConnection implements ServiceConnection {
    final Podcast21086 podcast;

    AudioCacheConnection(Podcast21086 podcast) {
      this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
      podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
      podcast.audioCacheBound = true;
      // The episode screen loads and saves this same file name.
      podcast.audioCacheService.loadCache("Podcast21086_cache.dat");
      // Autoplay is turned on only when the service is playing this screen's playlist.
      if (podcast.audioService != null && podcast.playlist != null
        && podcast.playlist.matches(podcast.audioService.getPlaylist())) {
        podcast.audioService.setAutoPlay(true);
      }
      PodcastListAdapter adapter = (PodcastListAdapter) podcast.getListAdapter();
      if (adapter != null) {
        // The adapter can now show each row's cache state.
        adapter.setAdapterSource(podcast.audioCacheService);
      }
      Podcast21086.startCacheSync(podcast);
    }

    /**
     * Clears the stored cache source and detaches it from the adapter, so rows stop reading the
     * lost service.
     */
    public final void onServiceDisconnected(ComponentName name) {
      podcast.audioCacheBound = false;
      Podcast21086.clearAdapterSource(podcast);
      PodcastListAdapter adapter = (PodcastListAdapter) podcast.getListAdapter();
      if (adapter != null) {
        adapter.setAdapterSource(null);
      }
    }
  }

  // OK on the track-info dialog.
  static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Podcast21086 podcast;

    TrackInfoOkListener(Podcast21086 podcast) {
      this.podcast = podcast;
    }

    public final void onClick(DialogInterface dialog, int which) {
      // Clearing the flag makes onSaveInstanceState store false, so a restart does not bring the
      // dialog back.
      podcast.showingTrackInfo = false;
    }
  }

  // Back on the track-info dialog.
  static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast21086 podcast;

    TrackInfoCancelListener(Podcast21086 podcast) {
      this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialog) {
      podcast.showingTrackInfo = false;
    }
  }

  // Back on the "getting track info" dialog cancels the running task.
  static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast21086 podcast;

    ProgressCancelListener(Podcast21086 podcast) {
      this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialog) {
      // Only a running task is cancelled; removeDialog makes the next showDialog build a fresh
      // dialog.
      if (podcast.trackInfoTask != null) {
        podcast.trackInfoTask.cancel(true);
        Podcast21086.clearTrackInfoItem(podcast);
        Podcast21086.clearTrackInfoTask(podcast);
        podcast.removeDialog(DIALOG_FETCHING_TRACK_INFO);
      }
    }
  }

  // Restores the track-info dialog's scroll position.
  static final class ScrollViewRunnable implements Runnable {
    final Podcast21086 podcast;
    final ScrollView scrollView;

    ScrollViewRunnable(Podcast21086 podcast, ScrollView scrollView) {
      this.podcast = podcast;
      this.scrollView = scrollView;
    }

    public final void run() {
      // trackInfoScrollY comes from the saved state, or 0 after new info is loaded.
      scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
  }

  // Receives the tags of a file or remote item and shows them in the track-info dialog.
  static final class TrackInfoCallback implements DownloadCallback {
    final Podcast21086 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast21086 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
    }

    /**
     * Closes the progress dialog, fills the fields from info, scrolls to the top and opens the
     * info dialog, which onPrepareDialog fills from these fields. Null info leaves artist, album
     * and year empty.
     */
    public final void onInfoLoaded(MediaInfo info) {
      podcast.removeDialog(DIALOG_FETCHING_TRACK_INFO);
      Podcast21086.clearTrackInfoTask(podcast);
      podcast.trackInfoTitle = item.getTitle();
      podcast.trackInfoArtist = info != null ? info.getArtist() : "";
      podcast.trackInfoAlbum = info != null ? info.getAlbum() : "";
      podcast.trackInfoYear = info != null ? info.getYear() : "";
      podcast.trackInfoShoutcast = "";
      podcast.trackInfoDescription = item.getDescription();
      Podcast21086.resetTrackInfoScroll(podcast);
      podcast.showingTrackInfo = true;
      Podcast21086.clearTrackInfoItem(podcast);
      podcast.showDialog(DIALOG_TRACK_INFO);
    }
  }

  // Posted when the "getting track info" dialog opens without an item.
  static final class NoTrackRunnable implements Runnable {
    final Podcast21086 podcast;

    NoTrackRunnable(Podcast21086 podcast) {
      this.podcast = podcast;
    }

    public final void run() {
      // Removes the progress dialog first so the toast is not shown behind it.
      podcast.removeDialog(DIALOG_FETCHING_TRACK_INFO);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
