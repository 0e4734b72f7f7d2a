/*
 * Shows a podcast playlist as a list and drives it through a bound AudioService for playback and a
 * bound AudioCacheService for downloads, deletion and saved positions. Loading, expanding and
 * saving the playlist run in Podcast21230_PlaylistManager, and the results return as broadcasts to
 * the Podcast21230$ receiver classes, which call back into the package-private fields and methods
 * here. onStart binds both services and registers the receivers; onStop saves the playlist,
 * cancels the sync task, unbinds and unregisters. Group ids tie onCreateContextMenu to
 * onContextItemSelected, and track details load in background tasks shown through dialogs.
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
import java.util.Date;

public class Podcast21230 extends SherlockListActivity
    implements View.OnClickListener
{

  /**
   * loadPlaylist, savePlaylist and expandPlaylist all pass this name, so the manager loads from
   * and saves to the same file.
   */
  private final static String SAVED_PLAYLIST_FILENAME = "Podcast21230_playlist.json";


  //
  // Keys for bundling instance state
  //
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  /**
   * onRestoreInstanceState reads back only KEY_LIST_STATE; onCreate reads every other key.
   */
  private static final String KEY_LIST_STATE = "listState";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


  /**
   * Static, so one helper serves every Podcast21230 instance in the process.
   */
  private static ThemeHelper themeHelper = new ThemeHelper();
  /**
   * Gates the download entries of the context menu; nothing in this class assigns it after
   * initialisation.
   */
  private static boolean showDownloadOptions = true;

  /**
   * -1 means not yet resolved; onCreate fills it from MenuHelper.getThemeId, and the action bar
   * styling and the fallback share text use it.
   */
  int themeIndex = -1;
  private PlayMode playbackSource = PlayMode.STREAM;

  private ImageView backgroundImage;
  private TextView trackTitleView;
  SeekBar progressBar;
  TextView timeCurrentView;
  private boolean configurationChanging;
  /**
   * The list's playlist; PlaylistManagerReceiver replaces it after a load or expansion. It is
   * compared with the service's playlist through matches to decide whether this screen is the one
   * playing.
   */
  Playlist playlist;
  /**
   * List scroll state saved in onSaveInstanceState, taken back in onRestoreInstanceState and
   * applied once by onResume.
   */
  private Parcelable listState;

  /**
   * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists,
   * and it is saved with the instance state.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshProgress runs before the refresh item exists, so onCreateOptionsMenu can
   * start the spinner once the menu is built.
   */
  private boolean progressPending;

  /**
   * The last text passed to setTrackTitle, saved so onCreate can show it again.
   */
  private String statusText;

  private boolean playlistExpandable;
  /**
   * When true, restoreListAdapter starts track 0 if the service is stopped, or paused on another
   * playlist, and then clears the flag; onCreate resets it to false.
   */
  boolean needsSyncWithService;

  /**
   * Track whose details the progress dialog is fetching. It is saved as a Parcelable so the fetch
   * resumes after recreation, and cleared when postTrackInfo runs or the asset can't be opened.
   */
  AudioItem trackInfoItem;
  /**
   * The running track-detail task; onDestroy cancels it, and postTrackInfo clears it.
   */
  TrackInfoTask pendingTrackTask;
  /**
   * URI that hasNewHtml refuses to fetch again, written by StreamInfoCallback.onError. volatile
   * makes a write from another thread visible to the next read.
   */
  volatile String lastTrackHtml;

  //Track info fields
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Replaced by a new task when the cache file loads or startCacheSync runs; cancelled before each
   * replacement and in onStop.
   */
  TrackInfoAsyncTask cacheSyncTask;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical offset of the track info dialog's scroll view, saved in onSaveInstanceState and
   * applied by ScrollRestoreRunnable.
   */
  int trackInfoScrollY;
  AdapterSource statusListener;

  /**
   * Null until bound and again after onDestroy; each use in this class checks it directly or
   * through a test such as isPlayingPlaylist.
   */
  AudioService audioService;
  private Podcast21230$AudioServiceReceiver audioServiceReceiver;
  /**
   * One toast reused by setRepeatMode, so a new message replaces the text on screen instead of
   * queuing another toast.
   */
  private Toast toast = null;
  AudioCacheService cacheService;
  /**
   * serviceConnected and serviceBinding stop startPlayerService and playTrackAt from binding a
   * second time; onStop unbinds if either is set, then clears both.
   */
  boolean serviceConnected = false;
  boolean cacheServiceConnected;
  private boolean serviceBinding = false;
  /**
   * Set before bindService in onStart, so a second onStart before the connection arrives does not
   * bind again.
   */
  private boolean cacheServiceBinding;

  /**
   * Added to list rows to get playlist indices. As a private field it stays 0 here, so row n is
   * playlist item n.
   */
  private int listOffset;
  /**
   * These flags gate context menu groups 1 to 3 and 4: the ringtone, notification and alarm
   * actions start disabled, and share starts enabled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = false;
  /**
   * Display rotation recorded at the end of onCreate; -1 until then, or if there is no default
   * display.
   */
  private int displayRotation = -1;
  boolean blinkVisible = false;
  /**
   * Created during field initialisation on the main thread, so runnables posted to it run on the
   * UI thread.
   */
  private final Handler mainHandler = new Handler();

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Builds the screen and restores saved fields. It then either starts a playlist load, builds a
    // fixed playlist on the spot, or leaves a running manager operation to deliver the list.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);

    // A new instance always starts at -1, so the theme is looked up on every creation.
    if (themeIndex == -1)
      themeIndex = MenuHelper.getThemeId(this);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      MenuHelper.setupActionBar(actionBar, false,
          themeHelper.lookup(this, "gallery"));
      MenuHelper.applyTheme(this, actionBar, themeIndex);
    }

    ListView listView = getListView();
    registerForContextMenu(listView);

    backgroundImage = (ImageView)findViewById(R.id.background_image);
    if (backgroundImage != null)
    {
      ImageHelper.loadImage(backgroundImage, getResources(),
          R.drawable.podcast21230_background_image);
    }

    View frosting = findViewById(R.id.background_frosting);
    if (frosting != null)
      frosting.setBackgroundColor(0x7F333333);

    // True when the saved state shows the track info dialog open or its fetch under way; the
    // playlist is then loaded with a maximum age of 0.
    boolean trackInfoPending = false;
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      this.lastTrackHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
      String message = "got mLastBad7Html: " + this.lastTrackHtml;
      this.trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      trackInfoPending = this.trackInfoItem != null || this.showingTrackInfo;
      this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable =
          savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }

    needsSyncWithService = false;
    // While the manager is already loading or expanding, its broadcast will bring the playlist, so
    // no new load starts here.
    if (!Podcast21230_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Recomputed from the track type and file arrays whenever the manager is idle.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast21230_track_types,
          R.array.Podcast21230_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86,400,000 ms is 24 hours. Example: with no track info pending, a saved playlist up to a
        // day old may be used; otherwise 0 is passed.
        long maxAge = (showingTrackInfo || trackInfoPending) ? 0L : 86400000L;
        loadPlaylist(maxAge);
      }
      else
      {
        // A playlist that isn't expandable is built right away from the four resource arrays and
        // shown at once, with no manager round trip.
        playlist = new PlaylistExpander(this)
          .setPath("Podcast21230/podcast_playlist_596037_341420_21230")
          .setResources(this,
              R.array.Podcast21230_track_files,
              R.array.Podcast21230_track_titles,
              R.array.Podcast21230_track_descriptions,
              R.array.Podcast21230_track_types)
          .setExpandMode(PlaylistExpandMode.MANUAL)
          .setShuffleMode(getShuffleMode())
          .setRepeatMode(RepeatMode.OFF)
          .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21230_Episode")
          .build();
        restoreListAdapter(listView);
      }
    }
    else
    {
      // On a fresh start during a manager operation both flags come from the resources; after
      // recreation the values restored above are kept.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast21230_track_types,
            R.array.Podcast21230_track_files);
      // Starts the spinner, or marks it pending until the menu exists, for an expansion that began
      // earlier and is still running.
      if (Podcast21230_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityTracker.attachLayout(this,
        (LinearLayout)findViewById(R.id.contentLayout));

    ActivityTheme.showLaunchNotice(this);

    WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowMgr.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
  }

  /**
   * Asks the manager service to load the saved playlist file if it is no older than maxAge ms. The
   * result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.action.LOAD",
        null,
        this,
        Podcast21230_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  /**
   * Puts the current playlist into the list, restores the saved scroll position and carries out a
   * pending autoplay. onCreate, PlaylistManagerReceiver and a failed expandPlaylist call it.
   */
  void restoreListAdapter(ListView listView)
  {
    if (listView != null)
    {
      // The first call creates the adapter; later calls swap the playlist, and the cache service
      // if bound, into the existing adapter, so the ListView keeps its adapter.
      if (getListAdapter() == null)
        setListAdapter(new PodcastListAdapter(this, playlist, cacheService,
            R.layout.podcast_list_row_podcast21230));
      else
      {
        PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
          if (cacheService != null)
            adapter.setAdapterSource(cacheService);
        }
      }

      // Reads the row and offset written by saveListPosition; with nothing saved the list opens at
      // its top.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        int index = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }

      if (needsSyncWithService && playlist != null && audioService != null)
      {
        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
        // Example: the service is stopped, so track 0 starts; it is paused on this same playlist,
        // so nothing happens; it is paused on another playlist, so track 0 starts here.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playlistPlaying))
          playTrackAt(0);

        //We have set up autoplay if needed and there is no point in doing it
        //again if the screen rotates again, so forget we need to do it
        needsSyncWithService = false;
      }
    }
  }

  /**
   * Cancels the track fetch and drops the service reference and the background image; onStop has
   * already undone the bindings and receivers.
   */
  @Override
  protected void onDestroy()
  {
    ActivityTracker.onDestroy(this);

    super.onDestroy();

    AudioService service = audioService;

    // Cancelling with interruption ends a running detail fetch when the screen goes away.
    if (pendingTrackTask != null)
    {
      pendingTrackTask.cancel(true);
      pendingTrackTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    // Drops both drawables so this view no longer references the background bitmap.
    if (backgroundImage != null)
    {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  public void onBackPressed()
  {
    ActivityTracker.onBackPressed(this);

    super.onBackPressed();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // With listOffset 0, tapping row 3 opens the episode screen for playlist index 3.
    int playlistPosition = listOffset + position;

    if (playlistPosition >= 0)
    {
      Intent intent = new Intent(this, Podcast21230_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", playlistPosition);
      // Publishes this playlist as the manager's current one before the episode screen is started
      // through ActivityTracker.
      Podcast21230_PlaylistManager.setCurrentPlaylist(playlist);
      DeferredStart task = new DeferredStart(this, intent);
      ActivityTracker.execute(this, task);
    }

    super.onListItemClick(l, v, position, id);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share entry stays only when shareActionEnabled is set; its provider then receives an
    // intent built now, reflecting what is playing at menu creation.
    if (shareActionEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
        if (shareProvider != null)
        {
          shareProvider.setShareHistoryFileName("share_history.xml");
          Intent intent = buildShareIntent();
          shareProvider.setShareIntent(intent);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    MenuHelper.addCommonItems(menuInflater, menu, true);
    // refreshMenuItem is kept so showRefreshProgress and hideRefreshProgress can swap its action
    // view, and a spinner requested before the menu existed starts now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending)
        showRefreshProgress();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item;
    item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      if (playlist != null && audioService != null)
      {
        boolean visible = true;
        // goto_current_track is visible only when the service plays this playlist and the playlist
        // has a current index other than -1.
        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        if (!playlistPlaying || trackIndex == -1)
        {
          visible = false;
        }
        item.setVisible(visible);
      }
      else
      {
        item.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId)
    {
      case R.id.refresh:
        // The scroll position is saved first so restoreListAdapter can return to it once the
        // expanded playlist is installed.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      case R.id.share:
      {
        Intent intent = buildShareIntent();
        if (intent != null)
          startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
      {
        // Stop is sent as a service start intent with the service's own stop action, not as a
        // direct call.
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        handled = true;
        break;
      }
      case R.id.preferences:
      {
        Intent prefsIntent = new Intent(this, PodcastPreferences.class);
        startActivity(prefsIntent);

        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.shuffle_mode_on:
      {
        ShuffleMode mode = ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          // A null message changes the mode without a toast, unlike the repeat button in onClick.
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.goto_current_track:
      {
        if (playlist != null && audioService != null)
        {
          boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
          int trackIndex = playlist.getCurrentIndex();

          if (playlistPlaying && trackIndex != -1)
          {
            Intent intent = new Intent(this, Podcast21230_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast21230_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
          }
          else
            Toast.makeText(this,
                R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
        }
        else
          Toast.makeText(this,
              R.string.no_current_track, Toast.LENGTH_LONG)
              .show();
        handled = true;
        break;
      }
    }

    // Items not handled here go to MenuHelper's common items, then to the superclass.
    return (handled || MenuHelper.handleMenuItem(this, item))
        || super.onOptionsItemSelected(item);
  }

  /**
   * Reads the saved repeat mode, OFF by default. valueOf throws IllegalArgumentException if the
   * stored name is not a RepeatMode constant.
   */
  final RepeatMode getRepeatMode()
  {
    return RepeatMode.valueOf(getSharedPreferences(
        "com.mivorio.dev341420.app596037.SoundBoardActivity", MODE_PRIVATE)
        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
  }

  /**
   * Applies a repeat mode to the service and the playlist when present, and saves it under
   * REPEAT_MODE in the preferences that getRepeatMode reads, so the choice outlives the playlist.
   * commit writes synchronously before the toast.
   */
  private void setRepeatMode(RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.setRepeatMode(mode);

    SharedPreferences prefs = getSharedPreferences(
        "com.mivorio.dev341420.app596037.SoundBoardActivity",
        MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        String modeName = mode.name();
        editor.putString("REPEAT_MODE", modeName);
        editor.commit();
      }
    }

    //Add toast notification only if a message was passed.
    if (message != null && message.length() > 0)
    {
      if (message != null && message.length() > 0)
      {
        if (toast == null)
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Builds the listening_to text: the title, then author, album and date in brackets, then the
   * URI. Example: title "Ep 1", author "A", a date and no album give "Ep 1 (A, <date>) <uri>".
   * Without a title only the URI is used; a null item passes an empty string.
   */
  private String buildListeningText(AudioItem audioItem)
  {
    String trackInfo = "";
    if (audioItem != null)
    {
      String title = audioItem.getTitle();
      if (title != null && title.length() > 0)
      {
        String author = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getDate();
        // A part counts only if it is non-empty, and the commas depend on which earlier parts
        // exist; the album shows only alongside an author or on its own.
        boolean hasAuthor = (author != null && author.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAuthor || hasAlbum || hasYear)
        {
          title += " (";
          if (hasAuthor)
          {

            title += author;
            if (hasAlbum)
            {
              title += ", " + album;
            }
            if (hasYear)
            {
              // The date string goes through DateParser and is shown with FORMAT_SHOW_DATE and
              // FORMAT_ABBREV_ALL.
              Date date = DateParser.parse(year);
              title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                      DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasYear)
            {
              Date date = DateParser.parse(year);
              title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                      DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasYear)
          {
            Date date = DateParser.parse(year);
            title += DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }
        trackInfo = title + " " + audioItem.getUri();
      }
      else
      {
        trackInfo = audioItem.getUri();
        // A null or empty URI becomes the empty string, so the format argument is not null.
        if (trackInfo == null || trackInfo.length() == 0)
          trackInfo = "";
        else
          trackInfo = audioItem.getUri();
      }
    }
    return getString(R.string.listening_to, trackInfo);
  }

  /**
   * Picks the share text in this order. First comes an active service's now-playing text, skipped
   * when it equals the no_track string, followed by its current item's URI. Next comes the
   * playlist's current item. Last is listening_to with the app title.
   */
  private Intent buildShareIntent()
  {
    String shareMessage = "";
    if (audioService != null &&
        audioService.isActive())
    {
      String stationName = audioService.getNowPlayingText();
      if (stationName != null && stationName.length() > 0 &&
          !stationName.equals(getString(R.string.no_track)))
        shareMessage += getString(R.string.listening_to, stationName);
      AudioItem audioItem = audioService.getCurrentItem();
      if (audioItem != null)
      {
        if (shareMessage.length() > 0)
          shareMessage += " ";
        shareMessage += audioItem.getUri();
      }
    }
    else if (playlist != null &&
        playlist.getCurrentIndex() != -1)
    {
      shareMessage = buildListeningText(playlist.getCurrentItem());
    }
    if (shareMessage.length() == 0)
      shareMessage =
        getString(R.string.listening_to,
            MenuHelper.getTitle(this, themeIndex));
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
    return intent;
  }

  /**
   * Puts an indeterminate spinner in place of the refresh item. If the menu isn't built yet it
   * sets progressPending so onCreateOptionsMenu applies it later.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }

  /**
   * Restores the refresh item and clears any pending request, so a spinner asked for before the
   * menu existed doesn't appear after the work has finished.
   */
  final void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    progressPending = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // The saved list state is applied once and then dropped, so later resumes don't jump back to
    // it.
    if (listState != null)
    {
      getListView().onRestoreInstanceState((Parcelable) listState);
      listState = null;
    }

    ActivityTracker.onResume(this);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to an expandable playlist the manager's stored status decides: EXPANDED starts a
    // new expansion, and SAVED reloads the file with a 24-hour maximum age.
    if (playlistExpandable)
    {
      ActivityTracker.onRestart();
      PlaylistStatus status =
        Podcast21230_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  /**
   * Makes trackIndex current, hands the playlist to the service and sends a play intent that
   * resumes from the position the cache holds for that URI. The stream and play context items and
   * the autoplay in restoreListAdapter call it.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackIndex);
    }
    ListAdapter adapter = getListAdapter();
    // The item is read through the list adapter, which callers need to have installed, at the same
    // index as the playlist.
    AudioItem audioItem = (AudioItem)adapter.getItem(trackIndex);
    if (audioItem != null &&
        audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.setPlayerType(2);
      audioService.setAutoPlay(true);
      Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
      //Start from the saved position if the cache has one for this track
      if (cacheService != null)
      {
        // A position of 0 or more goes out as SEEK_TO; a negative one sends no seek extra.
        int position = cacheService.getProgress(audioItem.getUri());
        if (position >= 0)
          intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", position);
      }
      startService(intent);
      // Clearing the cached view makes setTrackTitle look it up again.
      trackTitleView = null;
      // Binding with the play intent gives an unbound screen the service object; serviceBinding
      // blocks a second bind from startPlayerService.
      if (!serviceConnected)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * statusText is written before the view update, so the text is saved across recreation even when
   * the view isn't found.
   */
  void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView =
          (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Any type other than ringtone, notification or alarm throws IllegalArgumentException;
   * setRingtoneFromItem passes only those three.
   */
  private String getRingtoneTypeLabel(int ringtoneType)
  {
    String result;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return result;
  }

  /**
   * Stores the first visible row, its pixel offset, the playlist's player state and its current
   * index in the activity's private preferences. onPause and the refresh action call it.
   */
  private void saveListPosition()
  {
    int index = getListView().getFirstVisiblePosition();
    View v = getListView().getChildAt(0);
    // A row partly scrolled off has a negative top; for example -40 restores it 40 px above the
    // edge. An empty list stores 0.
    int top = (v == null) ? 0 : v.getTop();
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        if (playlist != null)
        {
          editor.putString("playerState",
              playlist.getPlayerState().name());
          editor.putInt("currentTrack",
              playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Acts on menus built by onCreateContextMenu: the group id names the action, and the item id is
   * the list row, which listOffset turns into a playlist index.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    boolean handled = true;

    //Ignore items without a valid index
    int id = item.getItemId();
    if (id != -1)
    {
      int itemOffset = id;
      int playlistPosition = listOffset + itemOffset;

      switch (item.getGroupId())
      {
        case 1:
          // Groups 1 to 3 act only while their flags allow; the RingtoneManager type passed
          // chooses which sound is set.
          if (ringtoneMenuEnabled)
            setRingtoneFromItem(playlistPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          if (notificationMenuEnabled)
            setRingtoneFromItem(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          if (alarmMenuEnabled)
            setRingtoneFromItem(playlistPosition, RingtoneManager.TYPE_ALARM);
          break;
        case 16:
          // Pause (16) and stop (17) act only when the service plays this playlist and the row is
          // its current track; otherwise the choice has no effect.
          if (audioService != null)
          {
            boolean playlistPlaying = playlist != null &&
                playlist.matches(audioService.getPlaylist());
            if (playlistPlaying && playlist.isCurrentIndex(playlistPosition))
            {
              audioService.setPlayerType(2);
              audioService.setAutoPlay(true);
              startService(new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass()));
            }
          }
          break;
        case 17:
          if (audioService != null)
          {
            boolean playlistPlaying = playlist != null &&
                playlist.matches(audioService.getPlaylist());
            if (playlistPlaying && playlist.isCurrentIndex(playlistPosition))
            {
              audioService.setPlayerType(2);
              audioService.setAutoPlay(true);
              startService(new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass()));
            }
          }
          break;
        case 18:
          int position;
          // Rewind (18) goes to 0. For the playing track the service seeks and the cache's saved
          // position is reset; for any other track only the saved position is reset, which
          // playTrackAt later sends as SEEK_TO.
          if (audioService != null && playlist != null)
          {
            boolean modelChanged = false;
            boolean playlistPlaying =
                playlist.matches(audioService.getPlaylist());
            if (playlistPlaying && playlist.isCurrentIndex(playlistPosition))
            {
              audioService.setPlayerType(2);
              audioService.setAutoPlay(true);
              position = 0;
              audioService.seekTo(position);
              if (cacheService != null)
                cacheService.setProgress(playlist.getItemUri(playlistPosition),
                    position);
              modelChanged = true;
            }
            else
            {
              if (cacheService != null)
              {
                position = 0;
                cacheService.setProgress(playlist.getItemUri(playlistPosition),
                    position);
                modelChanged = true;
              }
            }

            // The list redraws only when a saved position actually changed.
            if (modelChanged)
            {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        case 14:
          // Stream (14) and play (15) both start playback of the row's track through playTrackAt.
          playTrackAt(playlistPosition);
          break;
        case 15:
          playTrackAt(playlistPosition);
          break;
        case 11:
          if (playlist != null)
          {
            AudioItem audioItem =
                playlist.getItem(playlistPosition);
            // Download-and-play (11) covers remote items that aren't live streams. The cache
            // receiver starts playback for DOWNLOADED or ALREADY_IN_CACHE broadcasts that carry
            // AUTOPLAY true.
            if (audioItem != null && audioItem.isRemote()
                && !audioItem.getTrackType().isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.getUri(), false, true);
              }
              else
              {
                // With no bound cache service the request goes out as a DOWNLOAD service intent,
                // which also starts the service if it isn't running.
                Intent intent = new Intent(
                    "com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
                    audioItem.getUri());
                intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem =
                playlist.getItem(playlistPosition);
            if (audioItem != null && audioItem.isRemote()
                && !audioItem.getTrackType().isLiveStream())
            {
              if (cacheService != null)
                cacheService
                  .startDownload(audioItem.getUri(), false, false);
              else
              {
                Intent intent = new Intent(
                    "com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
                    audioItem.getUri());
                // Plain download (12) sends AUTOPLAY false, so a finished download doesn't start
                // playback.
                intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13:
          // Cancel (13) needs the bound service; without one nothing happens.
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem =
                playlist.getItem(playlistPosition);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.getUri());
            }
          }
          break;
        case 19:
          if (playlist != null)
          {
            AudioItem audioItem =
                playlist.getItem(playlistPosition);
            if (audioItem != null)
            {
              // Delete (19) goes straight to the bound service, or else by DELETE intent; a
              // DELETED broadcast for a URI in this playlist then shows a toast.
              if (cacheService != null)
              {
                cacheService.deleteItem(audioItem.getUri());
              }
              else
              {
                Intent intent = new Intent(
                    "com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
                    audioItem.getUri());
                startService(intent);
              }
            }
          }
          break;
        case 4:
          // Share (4) uses the chosen row's text rather than what is playing, and falls back to
          // the app title for empty text.
          if (shareMenuEnabled)
          {
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem audioItem =
                playlist.getItem(playlistPosition);
              if (audioItem != null)
              {
                String shareMessage = buildListeningText(audioItem);
                if (shareMessage.length() == 0)
                  shareMessage = getString(R.string.listening_to,
                        MenuHelper.getTitle(this, themeIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
              }
              else
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            if (intent != null)
              startActivity(intent);
          }
          break;
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem =
                playlist.getItem(playlistPosition);
            if (audioItem != null)
            {
              boolean liveStream = audioItem.getTrackType().isLiveStream();
              // Track info (6) stores the item and opens the progress dialog; onPrepareDialog then
              // starts the fetch for trackInfoItem.
              this.trackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
      }
    }
    else
      handled = super.onContextItemSelected(item);

    return handled;
  }

  /**
   * Publishes the playlist as the manager's current one and asks the manager to save it to the
   * shared file; the playlist travels through that static state, not through the intent.
   */
  final void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.action.SAVE",
        null,
        this,
        Podcast21230_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
        SAVED_PLAYLIST_FILENAME);
    Podcast21230_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the four resource arrays and save the result;
   * PlaylistManagerReceiver installs it on PLAYLIST_EXPANDED.
   */
  final void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Podcast21230_PlaylistManager.class);
    // Built from the path and modes only; the resource arrays, which onCreate's fixed playlist
    // passes to the builder, go to the manager in the intent instead.
    Playlist newPlaylist = new PlaylistExpander(this)
        .setPath("Podcast21230/podcast_playlist_596037_341420_21230")
        .setExpandMode(PlaylistExpandMode.MANUAL)
        .setShuffleMode(getShuffleMode())
        .setRepeatMode(RepeatMode.OFF)
        .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21230_Episode")
        .build();
    // If no playlist could be built the user is told, and the current list is shown again with no
    // spinner.
    if (newPlaylist != null)
    {
      Podcast21230_PlaylistManager.setCurrentPlaylist(newPlaylist);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID",
          R.array.Podcast21230_track_files);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Podcast21230_track_titles);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Podcast21230_track_descriptions);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Podcast21230_track_types);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
          SAVED_PLAYLIST_FILENAME);
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
      startService(intent);
      showRefreshProgress();
    }
    else
    {
      Toast.makeText(this,
          R.string.unable_to_expand_playlist,
          Toast.LENGTH_LONG).show();
      restoreListAdapter(getListView());
    }
  }

  /**
   * Hands the given playlist to the audio service, carrying over the
   * current track and player state of the list the service already has.
   */
  void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.prepare();
        // When the service's list equals this screen's current playlist, the index carry-over is
        // skipped and only the player state is copied.
        if (!serviceList.equals((Object) playlist))
        {
          // A service playing a playlist that doesn't match is left alone: the method returns
          // before setPlaylist.
          if (!serviceList.matches(newPlaylist))
            return;
          int trackIndex = serviceList.getCurrentIndex();
          // The service's index is used only if it still points at the item actually playing;
          // otherwise the new list is searched for that item, by indexOf and then by URI. Example:
          // the service is at index 4 but the playing item is at 2 in the new list, so the index
          // becomes 2.
          if (trackIndex == -1 ||
              !AudioItem.isSameItem(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
          {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null)
            {
              trackIndex = newPlaylist.indexOf(audioItem);
              if (trackIndex == -1)
                trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
            }
            else
              trackIndex = -1;
          }
          // An index of -1 or out of range leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(trackIndex))
            newPlaylist.setCurrentIndex(trackIndex);
        }
        newPlaylist.setPlayerState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.setPlayerType(2);
    }
  }

  private ServiceConnection playerConnection =
      new PodcastPlayerConnectionAlt(this);
  private Podcast21230$AudioCacheServiceReceiver cacheReceiver;
  private Podcast21230$SetRingtoneReceiver ringtoneReceiver;
  private Podcast21230$PlaylistManagerReceiver playlistReceiver;

  private ServiceConnection cacheConnection =
      new CacheServiceConnection(this);

  /**
   * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
   * exists.
   */
  final ShuffleMode getShuffleMode()
  {
    ShuffleMode result = null;
    if (result == null)
    {
      if (playlist != null)
        result = playlist.getShuffleMode();
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = ShuffleMode.SEQUENTIAL;
    }
    return result;
  }

  /**
   * The receivers and the prev and next buttons use this to choose between commanding the service
   * and moving the local playlist.
   */
  final boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null &&
        playlist.matches(audioService.getPlaylist());
  }

  /**
   * Binds the player and cache services and registers the four receivers. Each step is skipped if
   * it was already done, so an onStart with no onStop in between doesn't bind or register twice.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    ActivityTracker.onStart(this);
    MenuHelper.styleActionBar(getSupportActionBar(),
        themeIndex);

    playbackSource = PodcastPreferences.getDefaultPlayMode(this);
    startPlayerService();

    if (!cacheServiceConnected && !cacheServiceBinding)
    {
      cacheServiceBinding = true;
      bindService(new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START",
              null,
              Podcast21230.this,
              AudioCacheService.class),
          cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (cacheReceiver == null)
    {
      IntentFilter filter =
          new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new Podcast21230$AudioCacheServiceReceiver(Podcast21230.this);
      if (cacheReceiver != null)
      {
        this.registerReceiver(cacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast21230$AudioServiceReceiver(Podcast21230.this);
      if (audioServiceReceiver != null)
      {
        this.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Podcast21230$SetRingtoneReceiver(Podcast21230.this);
      if (ringtoneReceiver != null)
      {
        this.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver =
          new Podcast21230$PlaylistManagerReceiver(Podcast21230.this);
      if (playlistReceiver != null)
      {
        this.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
  }

  /**
   * Binds AudioService with a START intent carrying player type 2 unless a connection exists or is
   * pending; AudioCacheServiceReceiver also calls it after an autoplay start.
   */
  final void startPlayerService()
  {
    if (!serviceConnected && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.START",
          null,
          this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
          2);
      bindService(intent,
          playerConnection,
          Context.BIND_AUTO_CREATE);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding; an
    // expansion saves its own result because expandPlaylist sets SAVE_AFTER_EXPANDING.
    if (playlistExpandable)
    {
      if (!Podcast21230_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Both flags are reset after unbinding, so the next onStart binds again.
    if (serviceConnected || serviceBinding)
    {
      unbindService(playerConnection);
      serviceConnected = false;
      serviceBinding = false;
    }
    // The adapter loses its cache source before the cache service is unbound, so rows stop reading
    // from it.
    PodcastListAdapter adapter =
        (PodcastListAdapter)getListAdapter();
    if (adapter != null)
      adapter.setAdapterSource((AdapterSource) null);

    if (cacheServiceConnected || cacheServiceBinding)
    {
      unbindService(cacheConnection);
      cacheServiceConnected = false;
      cacheServiceBinding = false;
    }
    // Each receiver is unregistered and nulled, so the null checks in onStart register it again.
    if (cacheReceiver != null)
    {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // setTrackTitle looks trackTitleView up again; progressBar stays null, which stops position
    // updates in AudioServiceReceiver and ProgressUpdateRunnable.
    trackTitleView = null;
    progressBar = null;
    // With its receiver gone, the manager's result broadcast can no longer reach this screen to
    // stop the spinner, so it stops here.
    hideRefreshProgress();

    ActivityTracker.onStop(this);
  }

  @Override
  protected void onPause()
  {
    ActivityTracker.onPause(this);

    super.onPause();

    // The scroll position is saved on each pause, so restoreListAdapter can reopen at the same
    // rows.
    saveListPosition();
    configurationChanging = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
    AudioService service = audioService;
  }

  /**
   * Checks the request, then hands the item to SetRingtoneService. External storage must be
   * mounted, the index valid and the item not a live stream, and a ringtone, unlike a notification
   * or alarm sound, needs a phone radio. Each failure shows its own toast.
   */
  private void setRingtoneFromItem(int playlistPosition,
      int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem =
          playlist.isValidIndex(playlistPosition) ?
          playlist.getItem(playlistPosition) :
          null;
        if (audioItem != null)
        {
          if (audioItem.getTrackType().isLiveStream())
          {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
          else
          {
            TelephonyManager teleMgr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks
            // the ringtone.
            boolean noTelephony = teleMgr != null &&
              teleMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
            if (noTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent intent = new Intent(this,
                  SetRingtoneService.class);
              // Sends the item, the playlist's folder and the RingtoneManager type.
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        }
        else
        {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds a row's context menu. The group id marks the action: 11 download and play, 12 download,
   * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. The item id
   * carries the row for onContextItemSelected.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info =
        (AdapterView.AdapterContextMenuInfo)menuInfo;
    // info.position is the adapter row; the cast relies on the ListView registered for context
    // menus in onCreate.
    int itemOffset = info.position;
    int playlistPosition = listOffset + itemOffset;

    if (playlist != null && playlist.isValidIndex(playlistPosition))
    {
      AudioItem audioItem = playlist.getItem(playlistPosition);
      if (audioItem != null)
        menu.setHeaderTitle(audioItem.getTitle());
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // With no bound cache service only share can be added.
      if (cacheService != null)
      {
        // Items that are remote, not local and not cached get the download and stream choices;
        // every other item takes the play branch below.
        if (audioItem != null &&
            audioItem.isRemote() &&
            !audioItem.isLocal() &&
            !cacheService.isCached(audioItem.getUri()))
        {
          //Provide download options unless a download is already under way or done
          if (showDownloadOptions)
          {
            boolean canStartDownload = false;
            String fromUri = audioItem.getUri();
            if (cacheService != null)
            {
              CacheState state = cacheService.getStatus(fromUri);
              // Example: a QUEUED or DOWNLOADING track offers no new download, while any state
              // outside the four listed, null included, allows one.
              canStartDownload = state != CacheState.QUEUED &&
                  state != CacheState.DOWNLOADING &&
                  state != CacheState.DOWNLOADED &&
                  state != CacheState.PLAYING;
            }
            if (canStartDownload)
            {
              //Don't give the option if the track is already streaming
              if (cacheService.getStatus(audioItem.getUri()) != CacheState.STREAMING)
              {
                int position = itemOffset;
                menu.add(11,
                    position,
                    0,
                    R.string.audio_context_menu_download_and_play);
              }
              int position = itemOffset;
              menu.add(12,
                  position,
                  0,
                  R.string.audio_context_menu_download);

            }

          }
          boolean isActiveDownload = false;
          String fromUri = audioItem.getUri();
          if (cacheService != null &&
              cacheService.getStatus(fromUri) ==
                  CacheState.DOWNLOADING)
            isActiveDownload = true;
          if (isActiveDownload)
          {
            {
              int position = itemOffset;
              menu.add(13,
                  position,
                  0,
                  R.string.audio_context_menu_cancel_download);
            }
          }

          String streamUri = audioItem.getUri();
          boolean canStream = false;
          if (cacheService != null)
          {
            CacheState streamState = cacheService.getStatus(streamUri);
            // Stream is offered unless the track is already streaming, downloading, downloaded or
            // playing.
            canStream = streamState != CacheState.STREAMING &&
                streamState != CacheState.DOWNLOADING &&
                streamState != CacheState.DOWNLOADED &&
                streamState != CacheState.PLAYING;
          }
          if (canStream)
          {
            int position = itemOffset;
            menu.add(14,
                position,
                0,
                R.string.audio_context_menu_stream);
          }


          // trackMatch means the service plays this playlist and this row is its current index;
          // pause needs isPlaying, and stop also accepts isPaused.
          boolean playlistPlaying = audioService != null &&
              playlist.matches(audioService.getPlaylist());
          boolean trackMatch = playlistPlaying &&
              playlist.isCurrentIndex(playlistPosition);
          if (trackMatch && audioService.isPlaying())
          {
            int position = itemOffset;
            menu.add(16,
                position,
                0,
                R.string.audio_context_menu_pause);
          }
          if (trackMatch && (audioService.isPlaying() || audioService.isPaused()))
          {
            int position = itemOffset;
            menu.add(17,
                position,
                0,
                R.string.audio_context_menu_stop);
            // Rewind appears for the current track once its position is past 0, and for other
            // tracks when the cache holds a saved position above 0.
            if (audioService != null && audioService.getPosition() > 0)
            {
              position = itemOffset;
              menu.add(18,
                  position,
                  0,
                  R.string.audio_context_menu_rewind);
            }

          }
          else
          {
            int bufferEnd = cacheService.getProgress(audioItem.getUri());
            if (bufferEnd > 0)
            {
              int position = itemOffset;
              menu.add(18,
                  position,
                  0,
                  R.string.audio_context_menu_rewind);
            }
          }

        }
        else
        {
          boolean playlistPlaying = audioService != null &&
              playlist.matches(audioService.getPlaylist());
          boolean trackMatch = playlistPlaying &&
              playlist.isCurrentIndex(playlistPosition);
          //Allow 'play' unless it's already playing
          PlayerState playerState = playlist.getPlayerState();
          // In this branch the state comes from the playlist, not the service. Play is offered
          // unless the row is current and Playing, pause while Playing or Preparing, and stop
          // unless Stopped.
          boolean trackPlaying = trackMatch &&
              playerState == PlayerState.Playing;
          if (!trackPlaying)
          {
            int position = itemOffset;
            menu.add(15,
                position,
                0,
                R.string.audio_context_menu_play);
          }
          if (trackMatch)
          {
            //Allow 'pause'
            if (playerState == PlayerState.Playing ||
                playerState == PlayerState.Preparing)
            {
              int position = itemOffset;
              menu.add(16,
                  position,
                  0,
                  R.string.audio_context_menu_pause);
            }


            //Allow 'stop'
            if (playerState != PlayerState.Stopped)
            {
              int position = itemOffset;
              menu.add(17,
                  position,
                  0,
                  R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0)
            {
              int position = itemOffset;
              menu.add(18,
                  position,
                  0,
                  R.string.audio_context_menu_rewind);
            }
          }
          else
          {
            int bufferEnd = cacheService.getProgress(audioItem.getUri());
            if (bufferEnd > 0)
            {
              int position = itemOffset;
              menu.add(18,
                  position,
                  0,
                  R.string.audio_context_menu_rewind);
            }
          }

          // Delete is offered only for items the cache already holds.
          if (audioItem != null && cacheService.isCached(audioItem.getUri()))
          {
            {
              int position = itemOffset;
              menu.add(19,
                  position,
                  0,
                  R.string.audio_context_menu_delete);
            }
          }
        }
      }
      if (shareMenuEnabled)
      {
        int position = itemOffset;
        menu.add(4,
            position,
            0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Handles the transport and mode buttons. When the service plays this playlist, prev and next go
   * to it; otherwise only the local playlist's current index moves and the list redraws.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
        case R.id.prev:
          if (isPlayingPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          }
          else
          {
            if (playlist != null)
            {
              playlist.previous();
              BaseAdapter adapter = (BaseAdapter)getListAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
              Toast.makeText(Podcast21230.this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.indicator_shuffle_box:
        {
          // Switches between SEQUENTIAL and SHUFFLE on the playlist only. The mode isn't written
          // to preferences, and the toast shows only when a playlist exists.
          ShuffleMode shuffleMode = getShuffleMode();
          String statusText;
          if (shuffleMode == ShuffleMode.SEQUENTIAL)
          {
            shuffleMode = ShuffleMode.SHUFFLE;
            statusText = getString(R.string.audio_shuffle_is_on);
          }
          else
          {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            statusText = getString(R.string.audio_shuffle_is_off);
          }
          if (playlist != null)
          {
            playlist.setShuffleMode(shuffleMode);
            Toast.makeText(this, statusText, Toast.LENGTH_SHORT).show();
          }
          break;
        }
        case R.id.indicator_repeat_box:
        {
          RepeatMode currentRepeatMode = getRepeatMode();
          // Goes OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving each step and showing a toast.
          switch (currentRepeatMode)
          {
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
        case R.id.next:
          if (isPlayingPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          }
          else
          {
            if (playlist != null)
            {
              playlist.advance(AdvanceMode.MANUAL);
              BaseAdapter adapter = (BaseAdapter)getListAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
            else
              Toast.makeText(Podcast21230.this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.pause:
          if (audioService != null)
          {
            startService(new Intent(audioService.getPauseAction(),
                null,
                this,
                audioService.getClass()));
          }
          break;
        case R.id.stop:
        {
          if (audioService != null)
          {
            startService(new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass()));
          }
          break;
        }
        case R.id.play:
          if (audioService != null)
          {
            // Play hands this playlist to the service and starts at its current index, or 0 when
            // there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                Podcast21230.this,
                audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
                2);
            startService(intent);
          }
          break;
      }
    }
  }

  /**
   * Ids shared by onCreateDialog and onPrepareDialog; context menu group 6 shows
   * DIALOG_GETTING_TRACK_INFO.
   */
  private final static int DIALOG_DEBUG_INFO = 0;
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Fills a dialog each time it is shown: the track info dialog from the trackInfo fields, and the
   * progress dialog by starting the background fetch for trackInfoItem.
   */
  @Override
  protected  void onPrepareDialog(int id,
      Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      // trackInfoView is set in onCreateDialog; without it, or with showingTrackInfo false, the
      // fields aren't applied.
      if (showingTrackInfo && trackInfoView != null)
      {
        //We want the artist title to show or hide depending on
        //whether the track info has an artist or not
        TextView trackTitleView = (TextView)
            trackInfoView.findViewById(R.id.title_text);
        if (trackTitleView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            trackTitleView.setText(trackInfoTitle);
          else
            trackTitleView.setText(
                getString(R.string.track_has_no_title));
        }

        View trackArtistLabel = trackInfoView.findViewById(R.id.artist_heading);
        View trackArtistRule = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)
            trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
        {
          if (trackArtistLabel != null)
            trackArtistLabel.setVisibility(View.GONE);
          if (trackArtistRule != null)
            trackArtistRule.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
        }
        else
        {
          if (trackArtistLabel != null)
            trackArtistLabel.setVisibility(View.VISIBLE);
          if (trackArtistRule != null)
            trackArtistRule.setVisibility(View.VISIBLE);
          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }

        // Album, year, stream status and description follow the same rule as artist: heading, rule
        // and text hide together when the field is null or empty.
        View trackAlbumLabel = trackInfoView.findViewById(R.id.album_heading);
        View trackAlbumRule = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)
            trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
        {
          if (trackAlbumLabel != null)
            trackAlbumLabel.setVisibility(View.GONE);
          if (trackAlbumRule != null)
            trackAlbumRule.setVisibility(View.GONE);
          if (albumView != null)
            albumView.setVisibility(View.GONE);
        }
        else
        {
          if (trackAlbumLabel != null)
            trackAlbumLabel.setVisibility(View.VISIBLE);
          if (trackAlbumRule != null)
            trackAlbumRule.setVisibility(View.VISIBLE);
          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }

        View trackYearLabel = trackInfoView.findViewById(R.id.year_heading);
        View trackYearRule = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)
            trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear == null || trackInfoYear.length() <= 0)
        {
          if (trackYearLabel != null)
            trackYearLabel.setVisibility(View.GONE);
          if (trackYearRule != null)
            trackYearRule.setVisibility(View.GONE);
          if (yearView != null)
            yearView.setVisibility(View.GONE);
        }
        else
        {
          if (trackYearLabel != null)
            trackYearLabel.setVisibility(View.VISIBLE);
          if (trackYearRule != null)
            trackYearRule.setVisibility(View.VISIBLE);
          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }

        View trackGenresLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
        View trackGenresRule = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView genresView = (TextView)
            trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
        {
          if (trackGenresLabel != null)
            trackGenresLabel.setVisibility(View.GONE);
          if (trackGenresRule != null)
            trackGenresRule.setVisibility(View.GONE);
          if (genresView != null)
            genresView.setVisibility(View.GONE);
        }
        else
        {
          if (trackGenresLabel != null)
            trackGenresLabel.setVisibility(View.VISIBLE);
          if (trackGenresRule != null)
            trackGenresRule.setVisibility(View.VISIBLE);
          if (genresView != null)
          {
            genresView.setText(trackInfoShoutcast);
            genresView.setVisibility(View.VISIBLE);
          }
        }

        View trackDescriptionLabel = trackInfoView.findViewById(R.id.description_heading);
        View trackDescriptionRule = trackInfoView.findViewById(R.id.description_line);
        TextView trackDescriptionView = (TextView)
            trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
        {
          if (trackDescriptionLabel != null)
            trackDescriptionLabel.setVisibility(View.GONE);
          if (trackDescriptionRule != null)
            trackDescriptionRule.setVisibility(View.GONE);
          if (trackDescriptionView != null)
            trackDescriptionView.setVisibility(View.GONE);
        }
        else
        {
          if (trackDescriptionLabel != null)
            trackDescriptionLabel.setVisibility(View.VISIBLE);
          if (trackDescriptionRule != null)
            trackDescriptionRule.setVisibility(View.VISIBLE);
          if (trackDescriptionView != null)
          {
            trackDescriptionView.setText(trackInfoDescription);
            trackDescriptionView.setVisibility(View.VISIBLE);
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted to the view's queue, so the saved offset is applied after the new text has
              // been laid out.
              scrollView.post(new ScrollRestoreRunnable(this,
                  scrollView));
            }
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      AudioItem audioItem = trackInfoItem;
      if (audioItem != null)
      {
        // Live streams fetch server status with MetadataFetchTask2 unless hasNewHtml rejects the
        // URI; then empty metadata is posted at once.
        if (audioItem.getTrackType().isLiveStream())
        {
          if (hasNewHtml(audioItem.getUri()))
          {
            this.trackInfoItem = audioItem;
            StreamInfoCallback callback =
                new StreamInfoCallback(this,
                    audioItem);
            MetadataFetchTask2 task =
                new MetadataFetchTask2(callback);
            pendingTrackTask = task;
            String currentItemUri = audioItem.getUri();
            task.execute(currentItemUri);
          }
          else
          {
            postTrackInfo(audioItem,
                TrackMetadata.empty());
          }
        }
        else
        {
          this.trackInfoItem = audioItem;
          FileInfoCallback callback =
              new FileInfoCallback(this,
                  audioItem);
          // Non-asset items go to StreamTrackTask by URI. Assets open from the app's assets with
          // the playlist folder as prefix; for example folder "f" and file "a.mp3" open "f/a.mp3".
          if (!audioItem.isAsset())
          {
            StreamTrackTask streamTask = new StreamTrackTask(callback);
            this.pendingTrackTask = streamTask;
            streamTask.execute(audioItem.getUri());
          }
          else
          {
            MetadataLoadTask loadTask = new MetadataLoadTask(callback);
            pendingTrackTask = loadTask;
            try
            {
              String fileName = audioItem.getUri();
              String folderName = playlist.getFolder();
              if (folderName != null && !"".equals(folderName))
                fileName = folderName + "/" + fileName;
              AssetFileDescriptor descriptor = getAssets().openFd(fileName);
              loadTask.execute(descriptor);
            } catch (IOException e)
            {
              e.printStackTrace();
              pendingTrackTask = null;
              trackInfoItem = null;
              if (mainHandler != null)
                mainHandler.post(new TrackInfoFailedRunnable(this,
                    audioItem));
            }
          }
        }
      }
      else
      {
        // With no item to fetch, NoTrackInfoRunnable is posted instead.
        if (mainHandler != null)
          mainHandler.post(new NoTrackInfoRunnable(this));
      }
    }
  }

  /**
   * Ends the current fetch by clearing both fetch fields, so onSaveInstanceState stops saving it,
   * and hands the result to PlayItemRunnableAlt on the main-thread handler.
   */
  void postTrackInfo(AudioItem audioItem, TrackMetadata trackTags)
  {
    pendingTrackTask = null;
    trackInfoItem = null;

    if (mainHandler != null)
      mainHandler.post(new PlayItemRunnableAlt(this,
          audioItem,
          trackTags));
  }

  /**
   * Fills the fields that onPrepareDialog shows. Real metadata adds the current song to the title
   * after a blank line and builds the stream status block. TrackMetadata.empty() is compared by
   * reference, so only that shared instance counts as no data.
   */
  void setTrackInfo(AudioItem audioItem, TrackMetadata trackTags)
  {
    if (trackTags != null && trackTags != TrackMetadata.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      if (trackTags.getSongTitle().length() > 0)
        trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackTags.getSongTitle();
      else
        trackInfoTitle = audioItem.getTitle();
      // Example: stream status 0 gives the offline text and any other value the online text,
      // followed by listener counts, peak, maximum and bitrate, one per line.
      trackInfoShoutcast = new StringBuilder()
          .append(trackTags.getStreamStatus() != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(trackTags.getCurrentListeners()),
              Integer.valueOf(trackTags.getUniqueListeners())))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(trackTags.getPeakListeners())))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(trackTags.getMaxListeners())))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(trackTags.getBitrate())))
          .toString();
    }
    else
    {
      trackInfoTitle = audioItem.getTitle();
      trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared on every call, so those sections stay hidden in the
    // dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.getDescription();
  }

  // Added accessor: the audio service connection starts the cache sync task, as the cache
  // receiver does once the cache file has loaded.
  static void startCacheSync(Podcast21230 podcast)
  {
    if (podcast.cacheSyncTask != null)
      podcast.cacheSyncTask.cancel(true);
    podcast.cacheSyncTask = new TrackInfoAsyncTask(podcast);
    podcast.cacheSyncTask.execute(new Void[0]);
  }

  /**
   * True when the cache service is bound and the file path it reports for the URI exists on disk;
   * a null or empty URI gives false without asking the service.
   */
  boolean hasCachedFile(String uri)
  {
    return cacheService != null && uri != null && uri.length() > 0 &&
        new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * False for null and for the URI recorded in lastTrackHtml, which keeps onPrepareDialog from
   * fetching that stream again.
   */
  private boolean hasNewHtml(String uri)
  {
    return uri != null &&
        !uri.equals(lastTrackHtml);
  }

  /**
   * Creates each dialog once, while onPrepareDialog refreshes it on every show; the inflated track
   * info view is kept in trackInfoView for that.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {

    Dialog result = null;
    switch (id) {
    case DIALOG_DEBUG_INFO: {
      result = DialogFactory.createDialog(this);
      break;
    }
    case DIALOG_TRACK_INFO: {
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
          null);
      result =
          new AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok,
                  new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this))
              .create();
      break;
    }
    case DIALOG_GETTING_TRACK_INFO: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      result = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
      break;
    }

    default:
      result = super.onCreateDialog(id);
      break;
    }

    return (result);
  }

  private ProgressTicker progressListener =
      new ProgressTicker(new ProgressTickListener(this));

  /**
   * Reposts itself every 1000 ms while the service is playing.
   */
  Runnable progressRunnable = new ProgressUpdateRunnable(this);

  /**
   * Saves list scroll, the pending fetch item, the track info texts, dialog scroll, refresh flags
   * and the status text; onCreate reads all but the list state back.
   */
  @Override
  public void onSaveInstanceState(Bundle instanceState)
  {
    super.onSaveInstanceState(instanceState);
    this.listState = getListView().onSaveInstanceState();
    instanceState.putParcelable(KEY_LIST_STATE, listState);
    if (this.trackInfoItem != null)
      instanceState.putParcelable(KEY_GETTING_TRACK_INFO,
          this.trackInfoItem);
    instanceState.putString(KEY_LAST_BAD_HTML, this.lastTrackHtml);
    instanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    // The dialog's scroll is saved only while it is showing; otherwise the key is left out and
    // onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScroll != null)
      {
        this.trackInfoScrollY = trackInfoScroll.getScrollY();
        instanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    instanceState.putString(KEY_TRACK_INFO_TITLE,
        this.trackInfoTitle);
    instanceState.putString(KEY_TRACK_INFO_ALBUM,
        this.trackInfoAlbum);
    instanceState.putString(KEY_TRACK_INFO_ARTIST,
        this.trackInfoArtist);
    instanceState.putString(KEY_TRACK_INFO_YEAR,
        this.trackInfoYear);
    instanceState.putString(KEY_TRACK_INFO_SHOUTCAST,
        this.trackInfoShoutcast);
    instanceState.putString(KEY_TRACK_INFO_DESCRIPTION,
        this.trackInfoDescription);
    instanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY,
        progressPending);
    instanceState.putBoolean(KEY_NEED_REFRESH_ACTION,
        needRefreshAction);
    instanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE,
        playlistExpandable);
    instanceState.putString(KEY_STATUS_TEXT,
        this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    // Only the list state is read here; onResume applies it and clears it.
    listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause resets the flag.
    this.configurationChanging = true;
    return super.onRetainNonConfigurationInstance();
  }

  // The helpers below are nested here because other families construct helpers of the same names
  // with their own screens.

  /**
   * Binds the cache service: loads this podcast's cache file and gives the service to the list
   * adapter.
   */
  static final class CacheServiceConnection implements ServiceConnection
  {
    final Podcast21230 podcast;

    CacheServiceConnection(Podcast21230 podcast)
    {
      this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
      // The binder must be a ServiceBinder; any other binder makes this cast throw
      // ClassCastException.
      podcast.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
      podcast.cacheServiceConnected = true;
      // The episode screen loads and saves this same file name.
      podcast.cacheService.loadCache("Podcast21230_cache.dat");
      // Auto-play is turned on only when the player is already playing this screen's playlist.
      if (podcast.audioService != null && podcast.playlist != null &&
          podcast.playlist.matches(podcast.audioService.getPlaylist()))
        podcast.audioService.setAutoPlay(true);
      PodcastListAdapter adapter = (PodcastListAdapter)podcast.getListAdapter();
      // An adapter that already exists gets the service now; restoreListAdapter passes it to an
      // adapter created later.
      if (adapter != null)
        adapter.setAdapterSource(podcast.cacheService);
    }

    /**
     * Clears the shared service fields and the adapter's source; cacheServiceBinding is left as it
     * was.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
      podcast.cacheServiceConnected = false;
      podcast.cacheService = null;
      PodcastListAdapter adapter = (PodcastListAdapter)podcast.getListAdapter();
      if (adapter != null)
        adapter.setAdapterSource(null);
    }
  }

  // Restores the track info dialog's scroll position.
  static final class ScrollRestoreRunnable implements Runnable
  {
    final Podcast21230 podcast;
    final ScrollView scrollView;

    ScrollRestoreRunnable(Podcast21230 podcast, ScrollView scrollView)
    {
      this.podcast = podcast;
      this.scrollView = scrollView;
    }

    public final void run()
    {
      // trackInfoScrollY is read when the runnable runs, not when it is posted, so a value
      // restored in onCreate applies.
      scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
  }

  // Receives a live stream's server status for the track info dialog.
  static final class StreamInfoCallback implements PlaybackEventListener
  {
    final Podcast21230 podcast;
    final AudioItem item;

    StreamInfoCallback(Podcast21230 podcast, AudioItem item)
    {
      this.podcast = podcast;
      this.item = item;
    }

    public final void onResult(TrackMetadata md)
    {
      // Every result, empty or not, ends the fetch through postTrackInfo.
      podcast.postTrackInfo(item, md);
    }

    /**
     * Only codes -3 and -1 record the URI, which hasNewHtml then rejects; other codes change
     * nothing.
     */
    public final void onError(String url, int code)
    {
      // An address that failed to answer or gave no status page is not asked again.
      switch (code)
      {
        case -3:
        case -1:
          podcast.lastTrackHtml = url;
          break;
        default:
          break;
      }
    }
  }

  // OK on the track info dialog.
  static final class TrackInfoOkListener implements DialogInterface.OnClickListener
  {
    final Podcast21230 podcast;

    TrackInfoOkListener(Podcast21230 podcast)
    {
      this.podcast = podcast;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
      // Clearing the flag keeps onSaveInstanceState and onCreate from treating the dialog as open
      // after recreation.
      podcast.showingTrackInfo = false;
    }
  }

  // Back on the track info dialog.
  static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener
  {
    final Podcast21230 podcast;

    TrackInfoCancelListener(Podcast21230 podcast)
    {
      this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialog)
    {
      podcast.showingTrackInfo = false;
    }
  }

  // Shows the player's position on the progress bar and the time, once a second while playing.
  static final class ProgressUpdateRunnable implements Runnable
  {
    final Podcast21230 podcast;

    ProgressUpdateRunnable(Podcast21230 podcast)
    {
      this.podcast = podcast;
    }

    public final void run()
    {
      // Stops once unbound or after onStop clears progressBar. Otherwise it reposts itself every
      // 1000 ms only while isPlaying, so a pause ends the loop until it is posted again.
      if (podcast.audioService == null || podcast.progressBar == null)
        return;
      int position = podcast.audioService.getPosition();
      podcast.progressBar.setProgress(position);
      if (podcast.timeCurrentView == null)
        podcast.timeCurrentView = (TextView)podcast.findViewById(R.id.time_current);
      if (podcast.timeCurrentView != null)
        podcast.timeCurrentView.setText(position == -1 ? "0:00" : TimeFormatter.formatMillis(position));
      if (podcast.audioService.isPlaying())
        podcast.progressBar.postDelayed(podcast.progressRunnable, 1000);
    }
  }
}
