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
  private static boolean showDownloadOptions = true;
  private static ThemeHelper themeHelper = new ThemeHelper();
  MetadataFetchTask metadataTask;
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
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  boolean needsInitialSync;
  private boolean retainingInstance;
  private Parcelable listState;
  private MenuItem refreshMenuItem;
  private boolean showRefreshProgress;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private int headerCount;
  Playlist playlist;
  AdapterSource listAdapterSource;
  SeekBar progressBar;
  TextView currentTimeView;
  private TextView trackTitleView;
  private ImageView backgroundImage;
  private String statusText;
  AudioService audioService;
  private Podcast21086$AudioServiceReceiver audioServiceReceiver;
  boolean audioCacheBound;
  private boolean audioCacheBinding;
  AudioCacheService audioCacheService;
  private Podcast21086$AudioCacheServiceReceiver audioCacheReceiver;
  private Podcast21086$SetRingtoneReceiver setRingtoneReceiver;
  private Podcast21086$PlaylistManagerReceiver playlistManagerReceiver;
  int themeId = -1;
  private PlayMode playerType = PlayMode.STREAM;
  private Toast statusToast = null;
  boolean audioServiceBound = false;
  private boolean serviceBindPending = false;
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = false;
  boolean pendingFlag = false;
  private final Handler mainHandler = new Handler();
  private int lastRotation = -1;
  private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
  private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
  private ProgressTicker playlistWatcher = new ProgressTicker(new PlaylistChangeListener(this));
  Runnable refreshRunnable = new RefreshRunnable(this);

  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_FETCHING_TRACK_INFO = 3;

  // Static accessors used by the receiver and helper classes of this activity.
  static String formatPosition(int i) {
    return TimeFormatter.formatMillis(i);
  }

  private String describeTrack(AudioItem audioitem) {
    String s;
    if (audioitem != null) {
      String s1 = audioitem.getTitle();
      if (s1 != null && s1.length() > 0) {
        String s2 = audioitem.getArtist();
        String s3 = audioitem.getAlbum();
        String s4 = audioitem.getDate();
        boolean flag = s2 != null && s2.length() > 0;
        boolean flag1 = s3 != null && s3.length() > 0;
        boolean flag2 = s4 != null && s4.length() > 0;
        if (flag || flag1 || flag2) {
          String s5 = s1 + " (";
          if (flag) {
            s5 = s5 + s2;
            if (flag1) {
              s5 = s5 + ", " + s3;
            }
            if (flag2) {
              s5 = s5 + ", " + DateUtils.formatDateTime(this, DateParser.parse(s4).getTime(), 0x80010);
            }
          } else if (flag1) {
            s5 = s5 + s3;
            if (flag2) {
              s5 = s5 + ", " + DateUtils.formatDateTime(this, DateParser.parse(s4).getTime(), 0x80010);
            }
          } else if (flag2) {
            s5 = s5 + DateUtils.formatDateTime(this, DateParser.parse(s4).getTime(), 0x80010);
          }
          s1 = s5 + ")";
        }
        s = (s1.length() > 0 ? s1 + " " : s1) + audioitem.getUri();
      } else {
        String s2 = audioitem.getUri();
        if (s2 != null && s2.length() > 0) {
          s = audioitem.getUri();
        } else {
          s = "";
        }
      }
    } else {
      s = "";
    }
    return getString(R.string.listening_to, s);
  }

  private void setSoundAsType(int i, int j) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioitem;
        if (playlist.isValidIndex(i)) {
          audioitem = playlist.getItem(i);
        } else {
          audioitem = null;
        }
        if (audioitem != null) {
          if (audioitem.getTrackType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(j)), 1).show();
          } else {
            TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
            boolean hasPhone = !(telephonymanager != null && telephonymanager.getPhoneType() == 0);
            if (!hasPhone && j == 1) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", audioitem);
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", j);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(j)), 1).show();
    }
  }

  private void loadPlaylist(long l) {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.LOAD", null, this, Podcast21086_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21086_playlist.json");
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
    startService(intent);
  }

  private void updateListAdapter(ListView listview) {
    if (listview != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PodcastListAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21086));
      } else {
        PodcastListAdapter podcastlistadapter = (PodcastListAdapter) getListAdapter();
        if (podcastlistadapter != null) {
          podcastlistadapter.setPlaylist(playlist);
          if (audioCacheService != null) {
            podcastlistadapter.setAdapterSource(audioCacheService);
          }
        }
      }
      SharedPreferences sharedpreferences = getPreferences(0);
      if (sharedpreferences != null) {
        int j = sharedpreferences.getInt("listIndex", 0);
        int k = sharedpreferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(j, k);
      }
      if (needsInitialSync && playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(0);
        }
        needsInitialSync = false;
      }
    }
  }

  private void fetchTrackInfo(AudioItem audioitem, TrackMetadata trackmetadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new TrackInfoReadyRunnable(this, audioitem, trackmetadata));
    }
  }

  static void refreshListAdapter(Podcast21086 podcast, ListView listview) {
    podcast.updateListAdapter(listview);
  }

  static void applyTrackMetadata(Podcast21086 podcast, AudioItem audioitem, TrackMetadata trackmetadata) {
    if (trackmetadata != null && trackmetadata != TrackMetadata.empty()) {
      String property = System.getProperty("line.separator");
      if (trackmetadata.getSongTitle().length() > 0) {
        podcast.trackInfoTitle = audioitem.getTitle() + property + property + trackmetadata.getSongTitle();
      } else {
        podcast.trackInfoTitle = audioitem.getTitle();
      }
      podcast.trackInfoShoutcast = new StringBuilder()
        .append(trackmetadata.getStreamStatus() != 0
          ? podcast.getString(R.string.metadata_status_online)
          : podcast.getString(R.string.metadata_status_offline))
        .append(property)
        .append(podcast.getString(R.string.metadata_current_listeners,
          Integer.valueOf(trackmetadata.getCurrentListeners()), Integer.valueOf(trackmetadata.getUniqueListeners())))
        .append(property)
        .append(podcast.getString(R.string.metadata_peak_listeners,
          Integer.valueOf(trackmetadata.getPeakListeners())))
        .append(property)
        .append(podcast.getString(R.string.metadata_max_listeners,
          Integer.valueOf(trackmetadata.getMaxListeners())))
        .append(property)
        .append(podcast.getString(R.string.metadata_bitrate,
          Integer.valueOf(trackmetadata.getBitrate()))).toString();
    } else {
      podcast.trackInfoTitle = audioitem.getTitle();
      podcast.trackInfoShoutcast = "";
    }
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoDescription = audioitem.getDescription();
  }

  final RepeatMode getRepeatMode() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", 0);
    String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    return savedMode != null ? RepeatMode.valueOf(savedMode) : getDefaultRepeatMode();
  }

  private void setRepeatMode(RepeatMode repeatmode, String s) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatmode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatmode);
    }
    SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity", 0);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatmode.name());
        editor.commit();
      }
    }
    if (s != null && s.length() > 0 && s != null && s.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", 0);
      }
      if (statusToast != null) {
        statusToast.setText(s);
        statusToast.show();
      }
    }
  }

  static boolean isPositionLoggingEnabled() {
    return false;
  }

  static boolean isCachedFileAvailable(Podcast21086 podcast, String s) {
    return podcast.audioCacheService != null && s != null && s.length() > 0
      && new File(podcast.audioCacheService.getFilePath(s)).exists();
  }

  private boolean differsFromLastHtml(String s) {
    return s != null && !s.equals(lastBadHtml);
  }

  private void playTrackAt(int i) {
    if (playlist != null) {
      playlist.setCurrentIndex(i);
    }
    AudioItem audioitem = (AudioItem) getListAdapter().getItem(i);
    if (audioitem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.setPlayerType(2);
      audioService.setAutoPlay(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", i);
      if (audioCacheService != null) {
        int k = audioCacheService.getProgress(audioitem.getUri());
        if (k >= 0) {
          intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", k);
        }
      }
      startService(intent);
      trackTitleView = null;
      if (!audioServiceBound) {
        serviceBindPending = true;
        bindService(intent, audioServiceConnection, 1);
      }
    }
  }

  static void postTrackMetadata(Podcast21086 podcast, AudioItem audioitem, TrackMetadata trackmetadata) {
    podcast.fetchTrackInfo(audioitem, trackmetadata);
  }

  // Keeps the service's current track when it plays the same playlist, then hands the playlist over.
  static void syncServicePlaylist(Podcast21086 podcast, Playlist playlist) {
    if (podcast.audioService != null && playlist != null) {
      Playlist servicePlaylist = podcast.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.equals(podcast.playlist)) {
          if (!servicePlaylist.matches(playlist)) {
            return;
          }
          int j = servicePlaylist.getCurrentIndex();
          if (j == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(j), podcast.audioService.getCurrentItem())) {
            AudioItem audioitem = podcast.audioService.getCurrentItem();
            if (audioitem != null) {
              j = playlist.indexOf(audioitem);
              if (j == -1) {
                j = playlist.indexOfUri(audioitem.getUri());
              }
            } else {
              j = -1;
            }
          }
          if (playlist.isValidIndex(j)) {
            playlist.setCurrentIndex(j);
          }
        }
        playlist.setPlayerState(podcast.audioService.getState());
      }
      podcast.audioService.setPlaylist(playlist);
      podcast.audioService.setPlayerType(2);
    }
  }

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

  static boolean checkHtmlChanged(Podcast21086 podcast, String s) {
    return podcast.differsFromLastHtml(s);
  }

  private String soundTypeLabel(int i) {
    String s;
    switch (i) {
      case 1:
        s = getString(R.string.ringtone);
        break;
      case 2:
        s = getString(R.string.notification_sound);
        break;
      case 4:
        s = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + i);
    }
    return s;
  }

  static boolean shouldAutoPlay() {
    return true;
  }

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
      Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
      updateListAdapter(getListView());
    }
  }

  final ShuffleMode getShuffleMode() {
    ShuffleMode shufflemode = null;
    if (shufflemode == null) {
      if (playlist != null) {
        shufflemode = playlist.getShuffleMode();
      } else if (audioService != null) {
        shufflemode = audioService.getShuffleMode();
      } else {
        shufflemode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shufflemode;
  }

  private void savePreferences() {
    int j = getListView().getFirstVisiblePosition();
    View view = getListView().getChildAt(0);
    int i = view == null ? 0 : view.getTop();
    SharedPreferences sharedpreferences = getPreferences(0);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", j);
        editor.putInt("listTop", i);
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  final boolean isServicePlayingThisList() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  private Intent buildShareIntent() {
    String s = "";
    if (audioService != null && audioService.isActive()) {
      String s1 = audioService.getNowPlayingText();
      if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
        s = getString(R.string.listening_to, s1);
      }
      AudioItem audioitem = audioService.getCurrentItem();
      if (audioitem != null) {
        if (s.length() > 0) {
          s = s + " ";
        }
        s = s + audioitem.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      s = describeTrack(playlist.getCurrentItem());
    }
    String text = s.length() == 0 ? getString(R.string.listening_to, MenuHelper.getTitle(this, themeId)) : s;
    Intent intent = new Intent("android.intent.action.SEND");
    intent.setType("text/plain");
    intent.putExtra("android.intent.extra.TEXT", text);
    return intent;
  }

  static void setCurrentTimeText(Podcast21086 podcast, String s) {
    if (podcast.currentTimeView == null) {
      podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
    }
    if (podcast.currentTimeView != null) {
      podcast.currentTimeView.setText(s);
    }
  }

  private void showRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      showRefreshProgress = false;
    } else {
      // The refresh action is not created yet; start the progress once the menu exists.
      showRefreshProgress = true;
    }
  }

  static void showStatusText(Podcast21086 podcast, String s) {
    podcast.setStatusText(s);
  }

  final void hideRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    showRefreshProgress = false;
  }

  static void startMetadataTask(Podcast21086 podcast) {
    if (podcast.metadataTask != null) {
      podcast.metadataTask.cancel(true);
    }
    podcast.metadataTask = new MetadataFetchTask(podcast);
    if (podcast.metadataTask != null) {
      podcast.metadataTask.execute(new Void[0]);
    }
  }

  final void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.SAVE", null, this, Podcast21086_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21086_playlist.json");
    Podcast21086_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  final void startAudioService() {
    if (!audioServiceBound && !serviceBindPending) {
      serviceBindPending = true;
      Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, 1);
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
  protected void onActivityResult(int i, int j, Intent intent) {
    super.onActivityResult(i, j, intent);
  }

  @Override
  public void onBackPressed() {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int i = view.getId();
      if (i == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.setPlayerType(2);
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
          startService(intent);
        }
      } else if (i == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (i == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (i == R.id.prev) {
        if (isServicePlayingThisList()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter baseadapter = (BaseAdapter) getListAdapter();
          if (baseadapter != null) {
            baseadapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (i == R.id.next) {
        if (isServicePlayingThisList()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(AdvanceMode.MANUAL);
          BaseAdapter baseadapter1 = (BaseAdapter) getListAdapter();
          if (baseadapter1 != null) {
            baseadapter1.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (i == R.id.indicator_shuffle_box) {
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          ShuffleMode shufflemode = ShuffleMode.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else {
          ShuffleMode shufflemode = ShuffleMode.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (i == R.id.indicator_repeat_box) {
        RepeatMode repeatmode = getRepeatMode();
        switch (repeatmode) {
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

  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuitem) {
    Intent intent = null;
    boolean flag;
    int i = menuitem.getItemId();
    if (i != -1) {
      int j1 = i + headerCount;
      switch (menuitem.getGroupId()) {
        case 1:
          if (ringtoneMenuEnabled) {
            setSoundAsType(j1, 1);
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            setSoundAsType(j1, 2);
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            setSoundAsType(j1, 4);
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem audioitem = playlist.getItem(j1);
              if (audioitem != null) {
                String s = describeTrack(audioitem);
                String s1 = s.length() == 0
                  ? getString(R.string.listening_to, MenuHelper.getTitle(this, this.themeId)) : s;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s1);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem audioitem2 = playlist.getItem(j1);
            if (audioitem2 != null) {
              audioitem2.getTrackType().isLiveStream();
              trackInfoItem = audioitem2;
              showDialog(DIALOG_FETCHING_TRACK_INFO);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem audioitem3 = playlist.getItem(j1);
            if (audioitem3 != null && audioitem3.isRemote() && !audioitem3.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioitem3.getUri(), false, true);
                break;
              }
              Intent intent4 = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              intent4.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", audioitem3.getUri());
              intent4.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
              startService(intent4);
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioitem7 = playlist.getItem(j1);
            if (audioitem7 != null && audioitem7.isRemote() && !audioitem7.getTrackType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioitem7.getUri(), false, false);
                break;
              }
              Intent intent11 = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              intent11.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", audioitem7.getUri());
              intent11.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
              startService(intent11);
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioitem12 = playlist.getItem(j1);
            if (audioitem12 != null) {
              audioCacheService.cancelDownload(audioitem12.getUri());
            }
          }
          break;
        case 14:
          playTrackAt(j1);
          break;
        case 15:
          playTrackAt(j1);
          break;
        case 16:
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j1)) {
            audioService.setPlayerType(2);
            audioService.setAutoPlay(true);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j1)) {
            audioService.setPlayerType(2);
            audioService.setAutoPlay(true);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(j1)) {
              audioService.setPlayerType(2);
              audioService.setAutoPlay(true);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(j1), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(j1), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              BaseAdapter baseadapter1 = (BaseAdapter) getListAdapter();
              if (baseadapter1 != null) {
                baseadapter1.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioitem14 = playlist.getItem(j1);
            if (audioitem14 != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioitem14.getUri());
                break;
              }
              Intent intent8 = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              intent8.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", audioitem14.getUri());
              startService(intent8);
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuitem);
      }
      flag = true;
    } else {
      flag = super.onContextItemSelected(menuitem);
    }
    return flag;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.audio_list);
    if (themeId == -1) {
      themeId = MenuHelper.getThemeId((Context) this);
    }
    ActionBar actionbar = getSupportActionBar();
    if (actionbar != null) {
      MenuHelper.setupActionBar(actionbar, false, themeHelper.lookup(this, "gallery"));
      MenuHelper.applyTheme(this, actionbar, themeId);
    }
    ListView listview = getListView();
    registerForContextMenu(listview);
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21086_background_image);
    }
    boolean fetchingTrackInfo;
    if (bundle != null) {
      boolean flag1 = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      String s = "got mLastBad7Html: " + lastBadHtml;
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      fetchingTrackInfo = trackInfoItem != null ? true : flag1;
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
    if (!Podcast21086_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21086_track_types, R.array.Podcast21086_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !fetchingTrackInfo ? 86400000L : 0L);
      } else {
        playlist = new PlaylistExpander(this).setPath("Podcast21086/podcast_playlist_596037_341420_21086")
          .setResources(this, R.array.Podcast21086_track_files, R.array.Podcast21086_track_titles,
            R.array.Podcast21086_track_descriptions, R.array.Podcast21086_track_types)
          .setExpandMode(PlaylistExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
          .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21086_Episode").build();
        updateListAdapter(listview);
      }
    } else {
      if (bundle == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21086_track_types,
          R.array.Podcast21086_track_files);
      }
      if (Podcast21086_PlaylistManager.isExpanding(this)) {
        showRefreshAnimation();
      }
    }
    setVolumeControlStream(3);
    ActivityTracker.attachLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
    ActivityTheme.showLaunchNotice(this);
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
    super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
    AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) contextmenuinfo;
    int i = menuinfo.position;
    int j = headerCount + i;
    if (playlist != null && playlist.isValidIndex(j)) {
      AudioItem audioitem = playlist.getItem(j);
      if (audioitem != null) {
        contextmenu.setHeaderTitle(audioitem.getTitle());
      } else {
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        if (audioitem != null && audioitem.isRemote() && !audioitem.isLocal()
          && !audioCacheService.isCached(audioitem.getUri())) {
          if (showDownloadOptions) {
            String url = audioitem.getUri();
            CacheState cachestate;
            boolean canDownload = audioCacheService != null
              && (cachestate = audioCacheService.getStatus(url)) != CacheState.QUEUED
              && cachestate != CacheState.DOWNLOADING && cachestate != CacheState.DOWNLOADED
              && cachestate != CacheState.PLAYING;
            if (canDownload) {
              if (audioCacheService.getStatus(audioitem.getUri()) != CacheState.STREAMING) {
                contextmenu.add(11, menuinfo.position, 0, R.string.audio_context_menu_download_and_play);
              }
              contextmenu.add(12, menuinfo.position, 0, R.string.audio_context_menu_download);
            }
          }
          String itemUrl = audioitem.getUri();
          if (audioCacheService != null && audioCacheService.getStatus(itemUrl) == CacheState.DOWNLOADING) {
            contextmenu.add(13, menuinfo.position, 0, R.string.audio_context_menu_cancel_download);
          }
          String itemUrl2 = audioitem.getUri();
          CacheState state;
          boolean canStream = audioCacheService != null
            && (state = audioCacheService.getStatus(itemUrl2)) != CacheState.STREAMING
            && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
          if (canStream) {
            contextmenu.add(14, menuinfo.position, 0, R.string.audio_context_menu_stream);
          }
          boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(j);
          if (isCurrent && audioService.isPlaying()) {
            contextmenu.add(16, menuinfo.position, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            contextmenu.add(17, menuinfo.position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              contextmenu.add(18, menuinfo.position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(audioitem.getUri()) > 0) {
            contextmenu.add(18, menuinfo.position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(j);
          PlayerState playerstate = playlist.getPlayerState();
          if (!isCurrent || playerstate != PlayerState.Playing) {
            contextmenu.add(15, menuinfo.position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent) {
            if (playerstate == PlayerState.Playing || playerstate == PlayerState.Preparing) {
              contextmenu.add(16, menuinfo.position, 0, R.string.audio_context_menu_pause);
            }
            if (playerstate != PlayerState.Stopped) {
              contextmenu.add(17, menuinfo.position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              contextmenu.add(18, menuinfo.position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(audioitem.getUri()) > 0) {
            contextmenu.add(18, menuinfo.position, 0, R.string.audio_context_menu_rewind);
          }
          if (audioitem != null && audioCacheService.isCached(audioitem.getUri())) {
            contextmenu.add(19, menuinfo.position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareMenuEnabled) {
        contextmenu.add(4, menuinfo.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int i) {
    Dialog dialog;
    switch (i) {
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
        ProgressDialog progressdialog1 = new ProgressDialog(this);
        dialog = progressdialog1;
        progressdialog1.setMessage(getString(R.string.getting_track_info));
        progressdialog1.setIndeterminate(true);
        progressdialog1.setOnCancelListener(new ProgressCancelListener(this));
        break;
      }
      default:
        dialog = super.onCreateDialog(i);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuinflater = getSupportMenuInflater();
    menuinflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem menuitem = menu.findItem(R.id.share);
      if (menuitem != null) {
        ShareActionProvider shareactionprovider = (ShareActionProvider) menuitem.getActionProvider();
        if (shareactionprovider != null) {
          shareactionprovider.setShareHistoryFileName("share_history.xml");
          shareactionprovider.setShareIntent(buildShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    MenuHelper.addCommonItems(menuinflater, menu, true);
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
    ActivityTracker.onDestroy(this);
    super.onDestroy();
    AudioService service = audioService;
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView listview, View view, int i, long l) {
    int j = headerCount + i;
    if (j >= 0) {
      Intent intent = new Intent(this, Podcast21086_Episode.class);
      intent.addFlags(0x4000000);
      intent.putExtra("TRACK_INDEX", j);
      Podcast21086_PlaylistManager.setCurrentPlaylist(playlist);
      ActivityTracker.execute(this, new DeferredStart(this, intent));
    }
    super.onListItemClick(listview, view, i, l);
  }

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
        savePreferences();
        expandPlaylist();
        handled = true;
        break;
      case R.id.share:
        startActivity(buildShareIntent());
        handled = true;
        break;
      case R.id.shuffle_mode_on: {
        ShuffleMode shufflemode = ShuffleMode.SHUFFLE;
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        ShuffleMode shufflemode = ShuffleMode.SEQUENTIAL;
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
          int j = playlist.getCurrentIndex();
          if (sameList && j != -1) {
            Intent intent3 = new Intent(this, Podcast21086_Episode.class);
            intent3.addFlags(0x4000000);
            intent3.putExtra("TRACK_INDEX", j);
            Podcast21086_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent3);
          } else {
            Toast.makeText(this, R.string.no_current_track, 1).show();
          }
        } else {
          Toast.makeText(this, R.string.no_current_track, 1).show();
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
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int i, Dialog dialog) {
    super.onPrepareDialog(i, dialog);
    if (i == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textview2 = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textview2 != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textview2.setText(trackInfoTitle);
          } else {
            textview2.setText(getString(R.string.track_has_no_title));
          }
        }
        View view1 = trackInfoView.findViewById(R.id.artist_heading);
        View view2 = trackInfoView.findViewById(R.id.artist_line);
        TextView textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (view1 != null) {
            view1.setVisibility(0);
          }
          if (view2 != null) {
            view2.setVisibility(0);
          }
          if (textview != null) {
            textview.setText(trackInfoArtist);
            textview.setVisibility(0);
          }
        } else {
          if (view1 != null) {
            view1.setVisibility(8);
          }
          if (view2 != null) {
            view2.setVisibility(8);
          }
          if (textview != null) {
            textview.setVisibility(8);
          }
        }
        View view3 = trackInfoView.findViewById(R.id.album_heading);
        View view4 = trackInfoView.findViewById(R.id.album_line);
        TextView textview4 = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (view3 != null) {
            view3.setVisibility(0);
          }
          if (view4 != null) {
            view4.setVisibility(0);
          }
          if (textview4 != null) {
            textview4.setText(trackInfoAlbum);
            textview4.setVisibility(0);
          }
        } else {
          if (view3 != null) {
            view3.setVisibility(8);
          }
          if (view4 != null) {
            view4.setVisibility(8);
          }
          if (textview4 != null) {
            textview4.setVisibility(8);
          }
        }
        View view5 = trackInfoView.findViewById(R.id.year_heading);
        View view6 = trackInfoView.findViewById(R.id.year_line);
        TextView textview5 = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (view5 != null) {
            view5.setVisibility(0);
          }
          if (view6 != null) {
            view6.setVisibility(0);
          }
          if (textview5 != null) {
            textview5.setText(trackInfoYear);
            textview5.setVisibility(0);
          }
        } else {
          if (view5 != null) {
            view5.setVisibility(8);
          }
          if (view6 != null) {
            view6.setVisibility(8);
          }
          if (textview5 != null) {
            textview5.setVisibility(8);
          }
        }
        View view7 = trackInfoView.findViewById(R.id.shoutcast_heading);
        View view8 = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView textview6 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (view7 != null) {
            view7.setVisibility(0);
          }
          if (view8 != null) {
            view8.setVisibility(0);
          }
          if (textview6 != null) {
            textview6.setText(trackInfoShoutcast);
            textview6.setVisibility(0);
          }
        } else {
          if (view7 != null) {
            view7.setVisibility(8);
          }
          if (view8 != null) {
            view8.setVisibility(8);
          }
          if (textview6 != null) {
            textview6.setVisibility(8);
          }
        }
        View view9 = trackInfoView.findViewById(R.id.description_heading);
        View view10 = trackInfoView.findViewById(R.id.description_line);
        TextView textview7 = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (view9 != null) {
            view9.setVisibility(0);
          }
          if (view10 != null) {
            view10.setVisibility(0);
          }
          if (textview7 != null) {
            textview7.setText(trackInfoDescription);
            textview7.setVisibility(0);
            ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
              scrollview.post(new ScrollViewRunnable(this, scrollview));
            }
          }
        } else {
          if (view9 != null) {
            view9.setVisibility(8);
          }
          if (view10 != null) {
            view10.setVisibility(8);
          }
          if (textview7 != null) {
            textview7.setVisibility(8);
          }
        }
      }
    } else if (i == DIALOG_FETCHING_TRACK_INFO) {
      AudioItem audioitem1 = trackInfoItem;
      if (audioitem1 != null) {
        if (audioitem1.getTrackType().isLiveStream()) {
          if (differsFromLastHtml(audioitem1.getUri())) {
            trackInfoItem = audioitem1;
            TrackFetchCallback trackfetchcallback = new TrackFetchCallback(this, audioitem1);
            MetadataFetchTask2 metadatafetchtask2 = new MetadataFetchTask2(trackfetchcallback);
            trackInfoTask = metadatafetchtask2;
            metadatafetchtask2.execute(new String[]{audioitem1.getUri()});
          } else {
            fetchTrackInfo(audioitem1, TrackMetadata.empty());
          }
        } else {
          trackInfoItem = audioitem1;
          TrackInfoCallback trackinfocallback = new TrackInfoCallback(this, audioitem1);
          if (audioitem1.isAsset()) {
            MetadataLoadTask metadataloadtask = new MetadataLoadTask(trackinfocallback);
            trackInfoTask = metadataloadtask;
            try {
              String s7 = audioitem1.getUri();
              String folder = playlist != null ? playlist.getFolder() : null;
              String path = folder != null && !"".equals(folder) ? folder + "/" + s7 : s7;
              metadataloadtask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException ioexception) {
              ioexception.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new TrackFetchErrorRunnable(this, audioitem1));
              }
            }
          } else {
            StreamTrackTask streamTrackTask = new StreamTrackTask(trackinfocallback);
            trackInfoTask = streamTrackTask;
            streamTrackTask.execute(new String[]{audioitem1.getUri()});
          }
        }
      } else if (mainHandler != null) {
        mainHandler.post(new NoTrackRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuitem4 = menu.findItem(R.id.goto_current_track);
    if (menuitem4 != null) {
      if (playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        int j1 = playlist.getCurrentIndex();
        menuitem4.setVisible(sameList && j1 != -1);
      } else {
        menuitem4.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      ActivityTracker.onRestart();
      PlaylistStatus status = Podcast21086_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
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
    retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }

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
      View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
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
    super.onStart();
    ActivityTracker.onStart(this);
    MenuHelper.styleActionBar(getSupportActionBar(), themeId);
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    startAudioService();
    if (!audioCacheBound && !audioCacheBinding) {
      audioCacheBinding = true;
      bindService(new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this,
        AudioCacheService.class), audioCacheConnection, 1);
    }
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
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
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new Podcast21086$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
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
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new Podcast21086$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Podcast21086_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (audioServiceBound || serviceBindPending) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      serviceBindPending = false;
    }
    PodcastListAdapter podcastlistadapter = (PodcastListAdapter) getListAdapter();
    if (podcastlistadapter != null) {
      podcastlistadapter.setAdapterSource(null);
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
    trackTitleView = null;
    progressBar = null;
    hideRefreshAnimation();
    ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }

  // Added helpers (missing from the first commit). They are nested here because other families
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

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      podcast.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
      podcast.audioServiceBound = true;
      Podcast21086.isPositionLoggingEnabled();
      if (podcast.playlist != null && podcast.audioService != null) {
        Playlist playlist = podcast.audioService.getPlaylist();
        if (playlist == null || playlist.size() == 0) {
          podcast.audioService.setPlaylist(podcast.playlist);
          podcast.audioService.setPlayerType(2);
          podcast.audioService.setAutoPlay(Podcast21086.shouldAutoPlay());
        } else if (podcast.playlist.matches(playlist)) {
          podcast.playlist = playlist;
          podcast.audioService.setPlayerType(2);
          podcast.audioService.setAutoPlay(Podcast21086.shouldAutoPlay());
          PodcastListAdapter adapter = (PodcastListAdapter) podcast.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(playlist);
          }
        }
        Podcast21086.startMetadataTask(podcast);
        if (podcast.needsInitialSync) {
          Podcast21086.playFirstTrack(podcast);
          Podcast21086.clearInitialSync(podcast);
        }
      }
      podcast.invalidateOptionsMenu();
    }

    // Only the flag is cleared; the audioService reference is kept.
    public final void onServiceDisconnected(ComponentName componentname) {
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

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
      podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
      podcast.audioCacheBound = true;
      // The episode screen loads and saves this same file name.
      podcast.audioCacheService.loadCache("Podcast21086_cache.dat");
      if (podcast.audioService != null && podcast.playlist != null
        && podcast.playlist.matches(podcast.audioService.getPlaylist())) {
        podcast.audioService.setAutoPlay(true);
      }
      PodcastListAdapter adapter = (PodcastListAdapter) podcast.getListAdapter();
      if (adapter != null) {
        adapter.setAdapterSource(podcast.audioCacheService);
      }
      Podcast21086.startMetadataTask(podcast);
    }

    public final void onServiceDisconnected(ComponentName componentname) {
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
      if (podcast.trackInfoTask != null) {
        podcast.trackInfoTask.cancel(true);
        Podcast21086.clearTrackInfoItem(podcast);
        Podcast21086.clearTrackInfoTask(podcast);
        podcast.removeDialog(3);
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

    public final void onInfoLoaded(MediaInfo info) {
      podcast.removeDialog(3);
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
      podcast.showDialog(2);
    }
  }

  // Posted when the "getting track info" dialog opens without an item.
  static final class NoTrackRunnable implements Runnable {
    final Podcast21086 podcast;

    NoTrackRunnable(Podcast21086 podcast) {
      this.podcast = podcast;
    }

    public final void run() {
      podcast.removeDialog(3);
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
