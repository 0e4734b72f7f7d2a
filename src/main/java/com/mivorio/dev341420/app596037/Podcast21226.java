/*
 * A podcast list screen: it gets a playlist, shows it in a list, and drives playback and downloads
 * through two bound services, an audio player and an audio cache. When the track resource arrays
 * mark the playlist as expandable, it is loaded or expanded by Podcast21226_PlaylistManager, and
 * the result arrives as a broadcast that replaces the playlist field. Otherwise it is built at
 * once from the arrays. onStart binds both services and registers four broadcast receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers. The fields
 * playlist, audioService and audioCache are shared by the activity, its receivers, the two service
 * connections and the runnables, and each use checks them for null. A context menu offers per-item
 * actions, and a track info dialog is filled by background tasks whose callbacks post runnables on
 * the activity's handler.
 */
package com.mivorio.dev341420.app596037;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * The nested static helper classes reach back into this activity through a stored reference and
 * read or write its package-private fields directly, so renaming or hiding those fields affects
 * them too.
 */
public class Podcast21226 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares it; onCreate uses it only to look up "gallery" for the
     * action bar setup.
     */
    private static ThemeHelper galleryHelper = new ThemeHelper();

    /**
     * Set from Playlist.isExpandable in onCreate, or restored from the saved state. When true, the
     * playlist comes from the manager service, is saved in onStop, and is reloaded or re-expanded
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindPlaylistView starts track 0 if the player is stopped, or paused on another
     * playlist; bindPlaylistView clears it only once both the playlist and the service are
     * present.
     */
    boolean needsListRefresh;
    private boolean retainingConfig;
    /**
     * The list view's own saved state, read in onRestoreInstanceState and applied once in
     * onResume, then cleared so later resumes keep the user's scroll position.
     */
    private Parcelable listState;
    /**
     * The options menu's refresh item, or null while the menu has not been created or has no
     * refresh action; the progress spinner can be shown only through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner was asked for before refreshMenuItem existed. onCreateOptionsMenu shows it once
     * the item is found, and the flag survives recreation under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private ImageView backgroundImage;
    /**
     * Last text given to setStatusText, saved and restored so the title line shows the same
     * message after recreation.
     */
    private String statusText;
    /**
     * Set by AudioServiceConnection when the player binds; cleared on disconnect and in onStop.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so startAudioService and playTrack do not bind a
     * second time while the connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;

    /**
     * The bound player, or null before the connection arrives and after onDestroy; every use in
     * this class checks it first.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    AudioCacheService audioCache;
    /**
     * The cache binding follows the same pattern as the player binding: the bound flag comes from
     * the connection, and the requested flag is set when bindService is called.
     */
    boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The current playlist. PlaylistManagerReceiver replaces it when the manager reports a load or
     * an expansion, so code should not cache a reference to it across broadcasts.
     */
    Playlist playlist;
    /**
     * Overwritten in onStart from the default in PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Menu options
    private boolean downloadMenuFlag = false;
    /**
     * These flags gate context menu groups in onContextItemSelected: downloadMenuFlag group 1
     * (ringtone), streamMenuFlag group 2 (notification sound), alarmMenuFlag group 3 (alarm
     * sound), and shareMenuFlag group 4 (share); onCreateContextMenu also adds the share item only
     * when shareMenuFlag is set.
     */
    private boolean streamMenuFlag = false;
    private boolean alarmMenuFlag = false;
    private boolean shareMenuFlag = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring up its
     * ShareActionProvider.
     */
    private boolean shareEnabled = false;
    boolean ringtoneMenuEnabled = false;

    AdapterSource listAdapter;
    /**
     * Added to list positions to get playlist indices. It is private and never assigned, so it
     * stays 0, and list positions equal playlist indices.
     */
    private int listOffset;

    /**
     * Updated by AudioServiceReceiver and UpdateRunnable, which both skip the update while it is
     * null; onStop sets it to null.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop reset it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleView;

    /**
     * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the dialog's scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is up. The show runnables set it, and the OK and cancel
     * listeners clear it; onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings feed the dialog's sections in onPrepareDialog, and all of them are
     * saved to the bundle so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The URI of a live stream whose metadata fetch failed; isNewBadHtml refuses to fetch it
     * again. Being volatile, a write from the fetch callback is seen by any thread that reads it
     * afterwards.
     */
    volatile String lastBadHtml;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by ScrollRestoreRunnable.
     */
    int trackInfoScrollY;

    static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts a metadata fetch, because onPrepareDialog launches the
     * task for trackInfoItem.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * -1 means not yet resolved; onCreate asks MenuHelper only in that case.
     */
    int themeId = -1;

    /**
     * One toast is reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Static and initialised true; onCreateContextMenu offers the download items only while it is
     * set.
     */
    private static boolean debugFlag = true;

    /**
     * Created with no looper argument, so it posts to the thread that built the activity; the
     * dialog runnables are posted through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private ServiceConnection playerConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

    private ProgressTicker audioCacheObserver = new ProgressTicker(new CacheObserverCallback(this));

    /**
     * Reposts itself through the seek bar every 1000 ms while the player is playing; see
     * UpdateRunnable.
     */
    Runnable updateRunnable = new UpdateRunnable(this);

    /**
     * The result has the form "title (artist, album, date) path", keeping only the non-empty parts.
     * For example, a title "Ep 1" with artist "Show" and no album or date gives "Ep 1 (Show) path".
     * Without a title only the path is used, and the result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String itemString = "";
        if (item != null) {
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasDate = ((date != null) && (date.length() > 0));
                itemString = title;
                // Parentheses are added only when at least one of artist, album or date is
                // present; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasDate) {
                    itemString = title + " (";
                    if (hasArtist) {
                        itemString += artist;
                        if (hasAlbum) {
                            itemString += ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string is parsed by DateParser and shown as an
                            // abbreviated date, so "Ep 1" with artist "Show", album "Vol" and a
                            // date gives "Ep 1 (Show, Vol, <short date>)".
                            itemString += ", " + DateUtils.formatDateTime(Podcast21226.this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        itemString += album;
                        if (hasDate) {
                            itemString += ", " + DateUtils.formatDateTime(Podcast21226.this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        itemString += DateUtils.formatDateTime(Podcast21226.this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    itemString += ")";
                }
                // The title was non-empty, so itemString is too, and the URI is always added after
                // a space here.
                if (itemString.length() > 0) {
                    itemString += " " + item.getUri();
                } else {
                    itemString = item.getUri();
                }
            } else {
                String path = item.getUri();
                // With no title and an empty or null URI, itemString stays empty, and the result
                // is the listening_to string filled with "".
                if (path != null && path.length() > 0) {
                    itemString = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, itemString);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index and item,
     * not a live stream, and the device can take a ringtone. Only then is the work handed to
     * SetRingtoneService. Each failed check shows its own long toast, and nothing is changed.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only a device reporting
                        // PHONE_TYPE_NONE is treated as having no cell radio.
                        boolean cell = !((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
                        // A device without a phone can still set notification and alarm sounds;
                        // only TYPE_RINGTONE is refused there.
                        boolean canWriteRingtone = cell || (type != RingtoneManager.TYPE_RINGTONE);
                        if (!canWriteRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist's asset folder and the
                            // ringtone type; its outcome is broadcast as RINGTONE_SET or ERROR,
                            // which SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", type);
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
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the persisted JSON playlist, passing maxAgePersisted as the maximum
     * age in milliseconds. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgePersisted) {
        Intent pintent = new Intent("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.action.LOAD",
                null, this,
                Podcast21226_PlaylistManager.class);
        pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
                "Podcast21226_playlist.json");
        pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgePersisted);
        startService(pintent);
    }

    /**
     * On the first call this creates the PodcastListAdapter; later calls keep the adapter and swap
     * in the current playlist and the bound cache. It then restores the scroll position written by
     * saveListState.
     */
    private void bindPlaylistView(ListView lv) {
        if (lv != null) {
            ListAdapter la = getListAdapter();
            if (la == null) {
                la = new PodcastListAdapter(this,
                        playlist,
                        audioCache,
                        R.layout.podcast_list_row_podcast21226);
                setListAdapter(la);
            } else {
                // Any existing adapter is assumed to be a PodcastListAdapter, as set on the first
                // call; another adapter type would throw ClassCastException here.
                PodcastListAdapter cal = (PodcastListAdapter) la;
                if (cal != null) {
                    cal.setPlaylist(playlist);
                    if (audioCache != null) {
                        cal.setAdapterSource(audioCache);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // With nothing saved, both values default to 0 and the list opens at the top;
                // saveListState writes them on pause and before a refresh.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (needsListRefresh) {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // Track 0 is started only when the player is idle, or paused on a different
                    // playlist. A player paused on this playlist is left alone so its position is
                    // not lost.
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    needsListRefresh = false;
                }
            }
        }
    }

    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", so onCreate can
     * tell that a fetch was under way before recreation.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata task, cancelled in onDestroy; loadTrackInfo and the asset error path
     * clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * At most one cache sync runs: startCacheSync cancels the old one before starting a new one,
     * and onStop cancels it.
     */
    TrackInfoTask2 cacheSyncTask;

    /**
     * Called by the metadata callbacks once info is ready. It clears the pending fetch state, then
     * posts ShowTrackInfoRunnable so the dialog swap runs on the handler's thread.
     */
    private void loadTrackInfo(AudioItem item, TrackMetadata info) {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable(this, item, info));
        }
    }

    // Fills the track info fields from the item and, for live streams, its stream metadata.
    void setTrackInfo(AudioItem item, TrackMetadata info) {
        // TrackMetadata.empty() is compared by identity, so only that shared instance (or null)
        // counts as no stream metadata.
        if (info != null && info != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The stream's song is put under the item title after a blank line, giving for
                // example "Morning Show", an empty line, then "Song A".
                trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // The stream block has five lines: online or offline (from a non-zero stream status),
            // current and unique listeners, peak listeners, max listeners and bitrate, joined by
            // the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStreamStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.getPeakListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.getMaxListeners())))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // These are always cleared here, so the artist, album and year sections of the dialog stay
        // hidden for items filled this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    boolean isFileCached(String path) {
        // True only when the cache is bound, the path is non-empty, and the file the cache maps
        // that path to exists on disk.
        return audioCache != null && path != null && path.length() > 0
                && new File(audioCache.getFilePath(path)).exists();
    }

    /**
     * Moves the playlist cursor, hands the playlist to the player, and sends a PLAY intent for the
     * position with autoplay on. With no bound player, only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter at the same position, so adapter positions must line
        // up with playlist indices.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
            audioService.setAutoPlay(true);
            Intent pintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            pintent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", position);
            if (audioCache != null) {
                // A resume position kept by the cache is passed on only when it is 0 or more; a
                // negative value means none, and playback starts from the beginning.
                int seekTo = audioCache.getProgress(item.getUri());
                if (seekTo >= 0) {
                    pintent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
                }
            }
            // The intent both starts the player and, when not yet bound, binds to it, so this
            // activity gets the service reference through AudioServiceConnection.
            startService(pintent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(pintent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Brings the given playlist in line with the one the audio service is playing.
    void syncServicePlaylist(Playlist playlist) {
        // When the player's playlist is another object that matches the given one, the index is
        // worked out again against the given list before the list is handed to the player. A
        // player with no playlist simply receives the given one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is with the field this.playlist, not the parameter; the callers
                // shown pass the field itself, so the two are the same.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    // A different playlist that does not match returns early, so the player keeps
                    // its own playlist and player type.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int relativeTrack = servicePlaylist.getCurrentIndex();
                    // The player's index is trusted only if its item is the one being played.
                    // Otherwise the item is looked up by identity, then by URI. For example, if
                    // the player is at index 3 but its current item sits at index 5 in the given
                    // list, index 5 is used.
                    if ((relativeTrack == -1)
                            || !AudioItem.isSameItem(servicePlaylist.getItem(relativeTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            relativeTrack = playlist.indexOf(serviceItem);
                            if (relativeTrack == -1) {
                                relativeTrack = playlist.indexOfUri(serviceItem.getUri());
                            }
                        } else {
                            relativeTrack = -1;
                        }
                    }
                    // An index of -1 (item not found) leaves the given playlist's cursor
                    // unchanged.
                    if (playlist.isValidIndex(relativeTrack)) {
                        playlist.setCurrentIndex(relativeTrack);
                    }
                }
                // The player state is copied onto the playlist, and onCreateContextMenu reads it
                // from there to decide which items to offer.
                playlist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(2);
        }
    }

    private void setStatusText(String text) {
        // Kept so that onSaveInstanceState can store the message even when the view is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The view is looked up on first use and reused after that.
     */
    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Runs on each cache LOADED broadcast for this screen's cache file; cancel(true) lets the old
     * task be interrupted before the new one starts.
     */
    void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new TrackInfoTask2(this);
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Handles player broadcasts only while the player is on this playlist, so a player busy with
     * another list does not move this screen's seek bar or status line.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Podcast21226 activity;

        public AudioServiceReceiver(Podcast21226 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (activity.isPlayingThisPlaylist()) {
                // A state change only redraws the list; the state and player type extras are read
                // here but not passed on.
                if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
                    BaseAdapter la = (BaseAdapter) activity.getListAdapter();
                    if (la != null) {
                        la.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast position moves the seek bar and the time label together; a
                    // missing extra counts as 0.
                    if (activity.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(pos);
                        activity.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    }
                } else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
                    // Any other registered action, such as TRACK_CHANGED or
                    // NOW_PLAYING_TEXT_CHANGED, reaches no branch and is ignored.
                    String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                    if (message != null) {
                        activity.setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the list, a finished or already cached
     * download can start playback, and deletions, loads and errors are reported. CANCELLED is
     * registered but reaches no branch.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        final Podcast21226 activity;

        public AudioCacheServiceReceiver(Podcast21226 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter la = (BaseAdapter) activity.getListAdapter();
                if (la != null) {
                    la.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
                    if ((uri != null) && (uri.length() > 0)) {
                        int pos = -1;
                        if (activity.playlist != null) {
                            pos = activity.playlist.indexOfUri(uri);
                        }
                        // Only URIs in this playlist are acted on, and playback starts only when
                        // the download was requested with AUTOPLAY, as the context menu's
                        // download-and-play item does.
                        if (pos != -1) {
                            if (intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false)) {
                                if (activity.audioService != null) {
                                    activity.audioService.setPlaylist(activity.playlist);
                                    activity.audioService.setPlayerType(2);
                                    activity.audioService.setAutoPlay(true);
                                }
                                Intent pintent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY",
                                        null, activity,
                                        AudioService.class);
                                pintent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", pos);
                                pintent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                                // The PLAY intent is sent first. startAudioService then binds only
                                // if no bind is done or pending, so a second bind is not made.
                                activity.startService(pintent);
                                activity.startAudioService();
                            }
                        }
                    }
                } else {
                    if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
                        String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
                        if ((uri != null) && (uri.length() > 0)) {
                            int pos = -1;
                            if (activity.playlist != null) {
                                pos = activity.playlist.indexOfUri(uri);
                            }
                            // The toast is shown only for a deleted file that belongs to this
                            // playlist; other deletions are silent.
                            if (pos != -1) {
                                Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
                        String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
                        // Only the cache file named for this screen triggers a cache sync and
                        // a list refresh. Other cache files are ignored.
                        if ((fileName != null) && fileName.equals("Podcast21226_cache.dat")) {
                            activity.startCacheSync();
                            BaseAdapter la = (BaseAdapter) activity.getListAdapter();
                            if (la != null) {
                                la.notifyDataSetChanged();
                            }
                        }
                    } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; onReceive only compares the
     * action and changes no state.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Podcast21226 activity;

        public SetRingtoneReceiver(Podcast21226 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces
     * activity.playlist, keeps the current shuffle mode and the stored repeat mode, is synced with
     * the player and rebound to the list. PLAYLIST_NOT_LOADED falls back to expanding the
     * playlist.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Podcast21226 activity;

        public PlaylistManagerReceiver(Podcast21226 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean needsTrackRestore
                        = (activity.audioService != null)
                        && ((activity.audioService.getPlaylist() == null)
                        || activity.audioService.getPlaylist().matches(activity.playlist));
                RepeatMode repeatMode = activity.getRepeatMode();
                // getShuffleMode reads the old playlist, so it must run before activity.playlist
                // is replaced below.
                ShuffleMode shuffleMode = activity.getShuffleMode();
                Playlist playlist = Podcast21226_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setShuffleMode(shuffleMode);
                    activity.syncServicePlaylist(activity.playlist);

                    activity.bindPlaylistView(activity.getListView());
                    // A freshly loaded playlist is saved again here; the expanded case below does
                    // not do this, because expandPlaylist already asks the manager to save after
                    // expanding.
                    activity.savePlaylist();
                    if (needsTrackRestore) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.setPlayerType(2);
                    }
                    // Refreshes the options menu so the share intent and the go-to-current-track
                    // item match the new playlist.
                    activity.invalidateOptionsMenu();
                }
            } else {
                if ("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    activity.expandPlaylist();
                } else {
                    if ("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean needsTrackRestore
                                = (activity.audioService != null)
                                && ((activity.audioService.getPlaylist() == null)
                                || activity.audioService.getPlaylist().matches(activity.playlist));
                        RepeatMode repeatMode = activity.getRepeatMode();
                        ShuffleMode shuffleMode = activity.getShuffleMode();
                        Playlist playlist = Podcast21226_PlaylistManager.getCurrentPlaylist();
                        if (playlist != null) {
                            activity.playlist = playlist;
                            activity.playlist.setRepeatMode(repeatMode);
                            activity.playlist.setShuffleMode(shuffleMode);
                            activity.syncServicePlaylist(activity.playlist);

                            activity.bindPlaylistView(activity.getListView());
                            if (needsTrackRestore) {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.setPlayerType(2);
                            }
                            activity.invalidateOptionsMenu();
                        }
                        // The spinner is hidden even when the manager had no playlist to give.
                        activity.hideRefreshProgress();
                    } else {
                        if ("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.ERROR"
                                .equals(action)) {
                            String statusStr = intent.getStringExtra(
                                    "com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
                            if (statusStr != null) {
                                // valueOf throws IllegalArgumentException for a name that is not a
                                // PlaylistStatus; only ERROR_EXPANDING is handled, by stopping the
                                // spinner.
                                PlaylistStatus status
                                        = PlaylistStatus.valueOf(statusStr);
                                switch (status) {
                                    case ERROR_EXPANDING:
                                        activity.hideRefreshProgress();
                                        break;
                                    default:
                                        break;
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an empty playlist shell with the path, the manual expand mode, the current shuffle
     * mode and repeat OFF, and makes it the manager's current playlist. It then asks the manager
     * to expand it from the resource arrays and save the result. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        Intent pintent = new Intent("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast21226_PlaylistManager.class);
        // Unlike the build in onCreate, no resources are set on the builder here; the resource
        // array ids travel in the intent instead.
        Playlist onlinePlaylist = (new PlaylistExpander(this))
                .setPath("Podcast21226/podcast_playlist_596037_341420_21226")
                .setExpandMode(PlaylistExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21226_Episode")
                .build();
        if (onlinePlaylist != null) {
            Podcast21226_PlaylistManager.setCurrentPlaylist(onlinePlaylist);
            pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast21226_track_files);
            pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast21226_track_titles);
            pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast21226_track_descriptions);
            pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast21226_track_types);
            pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
                    "Podcast21226_playlist.json");
            pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(pintent);
            // The spinner stays up until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or
            // ERROR_EXPANDING, or until onStop.
            showRefreshProgress();
        } else {
            // If the builder returns null, a toast is shown and the list is rebound with whatever
            // playlist is already held, so the screen is not left empty.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindPlaylistView(getListView());
        }
    }

    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // The playlist's mode takes precedence, then the player's, then SEQUENTIAL when
            // neither exists.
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
     * The mode is read back from REPEAT_MODE, where setRepeatMode stores it by name. OFF is used
     * when nothing is stored.
     */
    private RepeatMode getRepeatMode() {
        // The same preferences file and key are written by setRepeatMode. valueOf throws
        // IllegalArgumentException if the stored name is not a RepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity",
                Context.MODE_PRIVATE);
        String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
        return (name != null) ? RepeatMode.valueOf(name) : RepeatMode.OFF;
    }

    /**
     * Records the first visible row and its pixel offset. For example, row 12 scrolled 30 px under
     * the top is saved as listIndex 12 and listTop -30, and bindPlaylistView restores it with
     * setSelectionFromTop.
     */
    private void saveListState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    PlayerState state = playlist.getPlayerState();
                    // This calls name() on the state, so it expects getPlayerState to return a
                    // value whenever a playlist is present.
                    editor.putString("playerState", state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit() writes at once, so the values are on disk before a following
                // expandPlaylist rebinds the list.
                editor.commit();
            }
        }
    }

    final boolean isPlayingThisPlaylist() {
        Playlist bgPlaylist
                = audioService != null ? audioService.getPlaylist() : null;
        // True only with a bound player, a playlist here, and a match between the two as
        // Playlist.matches decides.
        return ((audioService != null)
                && (playlist != null)
                && playlist.matches(bgPlaylist));
    }

    private Intent buildShareIntent() {
        String text = "";
        // While the player is active, the share text is "listening to" its now-playing text
        // (skipped when empty or equal to the no_track string), followed by the current item's
        // URI.
        if ((audioService != null) && audioService.isActive()) {
            String currentlyPlaying = audioService.getNowPlayingText();
            if ((currentlyPlaying != null)
                    && (currentlyPlaying.length() > 0)
                    && !currentlyPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, currentlyPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // With an idle player, the playlist's current item is described instead, but only when
            // a current index is set.
            text = describeItem(playlist.getCurrentItem());
        }

        // If nothing else produced text, the share falls back to "listening to" the screen title
        // from MenuHelper.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, MenuHelper.getTitle(Podcast21226.this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Shows the spinner on the refresh item now, or, if the menu is not built yet, sets
     * refreshInProgress so onCreateOptionsMenu shows it later; that call comes back here and
     * clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }

    }

    /**
     * The flag is cleared even when there is no menu item, so a pending spinner is not shown
     * later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    final void savePlaylist() {
        Intent pintent = new Intent("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.action.SAVE",
                null, this,
                Podcast21226_PlaylistManager.class);
        pintent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
                "Podcast21226_playlist.json");
        // The manager reads the playlist from this static slot, so it has to be set before the
        // SAVE intent is sent.
        Podcast21226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pintent);
    }

    /**
     * Only binds, with BIND_AUTO_CREATE, and does not call startService. The two flags keep it
     * from binding twice while a connection is pending.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent pintent = new Intent("com.mivorio.dev341420.app596037.audio.action.START",
                    null, Podcast21226.this,
                    AudioService.class);
            pintent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
            bindService(pintent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        // ActivityTracker is told before the framework handles the back press.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play resumes from the playlist's current index, or 0 without a playlist, after
                // handing the playlist to the player.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);
                    Intent pintent = new Intent(audioService.getPlayAction(), null, Podcast21226.this,
                            audioService.getClass());
                    pintent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    pintent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                    startService(pintent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Podcast21226.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast21226.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast21226.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter la = (BaseAdapter) getListAdapter();
                    if (la != null) {
                        la.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Podcast21226.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    BaseAdapter la = (BaseAdapter) getListAdapter();
                    if (la != null) {
                        la.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. The new mode is set only on the
                // playlist, not on the player, and without a playlist nothing changes and no toast
                // is shown.
                ShuffleMode mode = getShuffleMode();
                String message = null;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.setShuffleMode(mode);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each context menu item carries the list position as its item id and the action as its group
     * id, as added by onCreateContextMenu; an id of -1 goes to the framework.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            result = true;
            position += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the item as ringtone, notification sound or alarm sound, but
                // only while their flag is set.
                case 1:
                    if (downloadMenuFlag) {
                        int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                        setAsRingtone(position, ringtoneType);
                    }
                    break;
                case 2:
                    if (streamMenuFlag) {
                        int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                        setAsRingtone(position, ringtoneType);
                    }
                    break;
                case 3:
                    if (alarmMenuFlag) {
                        int ringtoneType = RingtoneManager.TYPE_ALARM;
                        setAsRingtone(position, ringtoneType);
                    }
                    break;
                case 4:
                    if (shareMenuFlag) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem;
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String selected = describeItem(selectedItem);
                                // describeItem always wraps its result in listening_to, so this
                                // fallback to the screen title applies only if that string formats
                                // to empty.
                                if (selected.length() == 0) {
                                    selected = getString(R.string.listening_to,
                                            MenuHelper.getTitle(Podcast21226.this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, selected);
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
                // Groups 11 and 12 download a remote, non-live item, with and without autoplay.
                // They go through the bound cache, or send a DOWNLOAD intent when the cache is not
                // bound; the autoplay path then plays from AudioCacheServiceReceiver once the
                // download is reported.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem;
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isRemote()) {
                                boolean live = selectedItem.getTrackType().isLiveStream();
                                if (!live) {
                                    if (audioCache != null) {
                                        audioCache.startDownload(selectedItem.getUri(),
                                                false, true);
                                    } else {
                                        Intent download = new Intent(
                                                "com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        download.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
                                                selectedItem.getUri());
                                        download.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY",
                                                true);
                                        startService(download);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem;
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isRemote()) {
                                boolean live = selectedItem.getTrackType().isLiveStream();
                                if (!live) {
                                    if (audioCache != null) {
                                        audioCache.startDownload(selectedItem.getUri(),
                                                false, false);
                                    } else {
                                        Intent download = new Intent(
                                                "com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        download.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
                                                selectedItem.getUri());
                                        download.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY",
                                                false);
                                        startService(download);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache; without it the action is
                    // silently skipped.
                    if ((playlist != null) && (audioCache != null)) {
                        AudioItem selectedItem;
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCache.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem;
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCache != null) {
                                audioCache.deleteItem(selectedItem.getUri());
                            } else {
                                Intent delete = new Intent(
                                        "com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
                                        selectedItem.getUri());
                                startService(delete);
                            }
                        }
                    }
                    break;
                // Groups 15 (play) and 14 (stream) both go through playTrack.
                case 15:
                    playTrack(position);
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 16:
                    // Pause and stop are sent only when this item is the player's current item on
                    // this playlist; otherwise the choice does nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.setPlayerType(2);
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Podcast21226.this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.setPlayerType(2);
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null,
                                Podcast21226.this,
                                audioService.getClass()));
                    }
                    break;
                // Rewind seeks the player to 0 when the item is current there, and resets the
                // cache's saved progress to 0 in any case the cache is bound, so the next
                // playTrack starts from the beginning.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean selected = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean deselect = false;
                        if (selected) {
                            audioService.setPlayerType(2);
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getItemUri(position), 0);
                            }
                            deselect = true;
                        } else if (audioCache != null) {
                            audioCache.setProgress(playlist.getItemUri(position), 0);
                            deselect = true;
                        }
                        if (deselect) {
                            BaseAdapter la = (BaseAdapter) getListAdapter();
                            if (la != null) {
                                la.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                default:
                    // Unknown groups are passed to the framework, whose result is returned.
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // themeId is resolved before the action bar is themed, since both setup calls use it.
        if (themeId == -1) {
            themeId = MenuHelper.getThemeId((Context) this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            MenuHelper.setupActionBar(ab, false, galleryHelper.lookup(this, "gallery"));
            MenuHelper.applyTheme(this, ab, themeId);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(),
            R.drawable.podcast21226_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(2134061875);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // The key names here must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "StartProgressWhenActionReady".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True if a fetch was pending or the dialog was open before recreation; this choice
            // changes the maximum age passed to loadPlaylist below.
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        needsListRefresh = false;
        // If the manager is not already loading, an expandable playlist is loaded from storage.
        // The maximum age is 86400000 ms (24 hours), or 0 while restoring a track info dialog. A
        // non-expandable playlist is built at once from the arrays and bound.
        if (!Podcast21226_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast21226_track_types,
                R.array.Podcast21226_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                playlist = (new PlaylistExpander(this))
                .setPath("Podcast21226/podcast_playlist_596037_341420_21226")
                .setResources(this,
                    R.array.Podcast21226_track_files,
                    R.array.Podcast21226_track_titles,
                    R.array.Podcast21226_track_descriptions,
                    R.array.Podcast21226_track_types)
                .setExpandMode(PlaylistExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21226_Episode")
                .build();
                bindPlaylistView(lv);
            }
        } else {
            // When a load is already under way, the playlist will come from
            // PlaylistManagerReceiver. Here the expandable flag is worked out only on a fresh
            // start, and the spinner is shown only if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast21226_track_types,
                    R.array.Podcast21226_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast21226_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.attachLayout(this,
            (LinearLayout) findViewById(R.id.contentLayout));
        ActivityTheme.showLaunchNotice(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read once at creation; it is not read again in this class.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Items are added with info.position (without listOffset) as their id, while pos (with offset)
     * is used for lookups here; onContextItemSelected adds the offset once more. With a bound
     * cache the choices depend on the item's cache state and on whether it is the player's current
     * item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        pos += listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem selectedItem;
                selectedItem = playlist.getItem(pos);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.getTitle());
                } else {
                    // If the index is valid but there is no item, a generic title is used, and
                    // only the share item can still be added.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCache != null) {
                    // This branch covers remote, non-local items not yet in the cache; cached or
                    // local items get the play, pause, stop, rewind and delete set below instead.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocal()
                        && !audioCache.isCached(selectedItem.getUri())) {
                        if (debugFlag) {
                            if (audioCache != null) {
                                CacheState state = audioCache.getStatus(selectedItem.getUri());
                                // Download is offered only while the item is not queued,
                                // downloading, downloaded or playing. Download-and-play is also
                                // left out while it is STREAMING, so a streaming item gets only
                                // the plain download.
                                boolean enqueued = (state != CacheState.QUEUED)
                                && (state != CacheState.DOWNLOADING)
                                && (state != CacheState.DOWNLOADED)
                                && (state != CacheState.PLAYING);
                                if (enqueued) {
                                    state = audioCache.getStatus(selectedItem.getUri());
                                    enqueued = (state != CacheState.STREAMING);
                                    if (enqueued) {
                                        menu.add(11, info.position, 0,
                                            R.string.audio_context_menu_download_and_play);
                                    }
                                    menu.add(12, info.position, 0,
                                        R.string.audio_context_menu_download);
                                }
                            }
                        }
                        boolean downloading = (audioCache != null) &&
                        (audioCache.getStatus(selectedItem.getUri()) == CacheState.DOWNLOADING);
                        if (downloading) {
                            menu.add(13, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                        }
                        if (audioCache != null) {
                            CacheState streamState = audioCache.getStatus(selectedItem.getUri());
                            // Stream is offered unless the item is already streaming, downloading,
                            // downloaded or playing.
                            if ((streamState != CacheState.STREAMING)
                                && (streamState != CacheState.DOWNLOADING)
                                && (streamState != CacheState.DOWNLOADED)
                                && (streamState != CacheState.PLAYING)) {
                                menu.add(14, info.position, 0,
                                    R.string.audio_context_menu_stream);
                            }
                        }
                        boolean isPlayingPlaylist
                        = (audioService != null) && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos);
                        // Pause needs the player to be playing this very item; stop accepts
                        // playing or paused. Rewind follows the player's position for the current
                        // item, or the cache's saved progress otherwise.
                        if (isPlayingPlaylist && audioService.isPlaying()) {
                            menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                        }
                        if (isPlayingPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCache.getProgress(selectedItem.getUri()) > 0) {
                            menu.add(18, info.position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else {
                        boolean isPlayingPlaylist
                        = (audioService != null) && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos);
                        // The state comes from the playlist, which syncServicePlaylist keeps
                        // updated from the player.
                        PlayerState state = playlist.getPlayerState();
                        // Play is left out only while this item is current and Playing. Pause also
                        // covers Preparing, and stop is offered in any state but Stopped.
                        if (!isPlayingPlaylist || (state != PlayerState.Playing)) {
                            menu.add(15, info.position, 0,
                                R.string.audio_context_menu_play);
                        }

                        if (isPlayingPlaylist) {
                            if ((state == PlayerState.Playing) || (state == PlayerState.Preparing)) {
                                menu.add(16, info.position, 0,
                                    R.string.audio_context_menu_pause);
                            }
                            if (state != PlayerState.Stopped) {
                                menu.add(17, info.position, 0,
                                    R.string.audio_context_menu_stop);
                            }
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int pos2 = audioCache.getProgress(selectedItem.getUri());
                            if (pos2 > 0) {
                                menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                            }
                        }
                        if (selectedItem != null) {
                            // Delete is offered only for items the cache reports as stored.
                            boolean downloaded = audioCache.isCached(selectedItem.getUri());
                            if (downloaded) {
                                menu.add(19, info.position, 0,
                                    R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                // Share is offered for any valid index, even when the cache is not bound.
                if (shareMenuFlag) {
                    menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The progress dialog is indeterminate; cancelling it goes to
            // TrackInfoProgressCancelListener.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).
                setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            case DIALOG_ABOUT:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share provider gets an intent built now, so it reflects the state when the menu is
        // created; invalidateOptionsMenu calls rebuild it.
        if (shareEnabled) {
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
        // A spinner requested before the menu existed is shown as soon as the refresh item is
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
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
        AudioService svc = audioService;
        // Cancelling the pending metadata task and dropping references means a late callback finds
        // no item to show.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Releasing the background drawables lets the large image be freed with the activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int pos = position + listOffset;
        if (pos >= 0) {
            Intent intent = new Intent(this, Podcast21226_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", pos);
            // The episode screen gets the playlist through the manager's static slot, which must
            // be set before the screen starts; the index travels as "TRACK_INDEX".
            Podcast21226_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityTracker.execute(this,
                new DeferredStart(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast21226.this,
                            audioService.getClass()));
                }
                result = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so bindPlaylistView can restore it when the
                // expanded playlist arrives.
                saveListState();
                expandPlaylist();
                result = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                result = true;
                break;
            // The shuffle items leave result false, so they fall through to MenuHelper and then to
            // the framework.
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Opens the episode screen for the player's current track only when the player is on
            // this playlist and has a current index; otherwise a toast is shown.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)
                        && playlist.matches(audioService.getPlaylist())) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        Intent i = new Intent(this,
                            Podcast21226_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", index);
                        Podcast21226_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
        }

        // Items not handled above are offered to MenuHelper, then to the framework.
        if (!result) {
            result = MenuHelper.handleMenuItem(this, item);
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The mode goes to the player, the playlist and the preferences file that getRepeatMode reads,
     * so a playlist loaded later picks it up through PlaylistManagerReceiver. A null or empty
     * message sets the mode silently, as the options menu does.
     */
    private void setRepeatMode(RepeatMode mode, String actionMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((actionMessage != null) && (actionMessage.length() > 0)) {
            if (actionMessage != null && actionMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(actionMessage);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause, so bindPlaylistView can restore it on the
        // next bind.
        saveListState();
        retainingConfig = false;
    }

    private boolean isNewBadHtml(String html) {
        // A null URI returns false, so the dialog opens with empty metadata instead of fetching.
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track info dialog fills its sections only while showingTrackInfo is set. The
        // progress dialog instead starts the fetch for trackInfoItem.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if ((trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                    .findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections each hide their
                    // heading, divider and text together when their string is empty, so no empty
                    // heading is left.
                    if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View heading = trackInfoView
                    .findViewById(R.id.album_heading);
                    View line = trackInfoView
                    .findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                    .findViewById(R.id.year_heading);
                    line = trackInfoView
                    .findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView
                    .findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                    .findViewById(R.id.description_heading);
                    line = trackInfoView
                    .findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            ScrollView scroll = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the text change has been
                                // laid out; trackInfoScrollY is the offset saved in
                                // onSaveInstanceState.
                                scroll.post(new ScrollRestoreRunnable(this, scroll));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            if (id == DIALOG_TRACK_INFO_PROGRESS) {
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream is fetched only when its URI is not the last one that failed;
                    // a repeat of a failed URI shows the dialog at once with empty metadata.
                    if (item.getTrackType().isLiveStream()) {
                        String html = item.getUri();
                        if (isNewBadHtml(html)) {
                            trackInfoItem = item;
                            StreamInfoCallback fetchCallback = new StreamInfoCallback(this, item);
                            MetadataFetchTask2 task = new MetadataFetchTask2(fetchCallback);
                            pendingTask = task;
                            task.execute(new String[]{item.getUri()});
                        } else {
                            loadTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                        // Assets are opened from the playlist's folder when one is set. For
                        // example, folder "Podcast" and URI "ep1.mp3" open "Podcast/ep1.mp3".
                        if (item.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            pendingTask = task;

                            try {
                                String fileName = item.getUri();
                                String folderName = playlist.getFolder();
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is read from its URI by StreamTrackTask.
                            StreamTrackTask task = new StreamTrackTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // With no item recorded, MissingTrackInfoRunnable is posted instead of
                    // starting any task.
                    if (handler != null) {
                        handler.post(new MissingTrackInfoRunnable(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        MenuItem item;
        boolean showGotoTrack = false;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // The go-to-current-track item is visible only when the player is on this playlist and
            // the playlist has a current index.
            if ((playlist != null) && (audioService != null)) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (playingThis) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showGotoTrack = true;
                    }
                }
            }
            item.setVisible(showGotoTrack);
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED expands again, and SAVED
        // reloads with a 24-hour maximum age; any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status
                = Podcast21226_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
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
        // The flag is set only while a configuration change is retaining the instance, and onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is both kept in the field and written to the bundle;
        // onRestoreInstanceState reads it back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the previous
        // value is kept and not written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                int scrollY = v.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);
        MenuHelper.styleActionBar(getSupportActionBar(), themeId);
        // The play mode is read again on every start, so changes made in PodcastPreferences apply
        // on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both services are bound before the receivers are registered; each bind is skipped while
        // one is done or pending.
        startAudioService();
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent i = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null,
                    Podcast21226.this,
                    AudioCacheService.class);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // resets the field, so every start registers exactly one of each.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast21226.AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast21226.AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast21226.SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app596037.Podcast21226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast21226.PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving.
            if (!Podcast21226_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The cache sync is cancelled on stop. The cache LOADED broadcast starts a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected, so the bind made
        // in onStart is always released in the matching onStop.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter is detached from the cache before the cache is unbound, so the list does not
        // keep reading a service that is going away.
        PodcastListAdapter la = (PodcastListAdapter) getListAdapter();
        if (la != null) {
            la.setAdapterSource((AdapterSource) null);
        }
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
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
        seekBar = null;
        // The spinner is dropped on stop; onRestart starts a new expansion when the manager's
        // status calls for one.
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    /*
     * Other screens use the same class names for their own helpers, so the helpers below are nested
     * here.
     */

    /**
     * Binds the player. A player without a playlist takes this one; a player on this playlist is
     * synced with it.
     */
    static final class AudioServiceConnection implements ServiceConnection {
        final Podcast21226 activity;

        AudioServiceConnection(Podcast21226 activity) {
            this.activity = activity;
        }

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, so a binder of any other type would throw
            // ClassCastException here.
            activity.audioService = (AudioService) ((ServiceBinder) service).getService();
            activity.serviceBound = true;
            if (activity.playlist != null) {
                Playlist curPlaylist = activity.audioService.getPlaylist();
                // A player with no playlist, or an empty one, takes this screen's playlist; a
                // player with content is synced instead, keeping its current track.
                if ((curPlaylist == null) || (curPlaylist.size() == 0)) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(2);
                } else {
                    activity.syncServicePlaylist(activity.playlist);
                    BaseAdapter la = (BaseAdapter) activity.getListAdapter();
                    if (la != null) {
                        la.notifyDataSetChanged();
                    }
                }
            }
            // The options menu is refreshed so the share intent and the go-to-current-track item
            // see the new player.
            activity.invalidateOptionsMenu();
        }

        public final void onServiceDisconnected(ComponentName className) {
            activity.serviceBound = false;
        }
    }

    /**
     * Binds the cache service, loads this screen's cache file and gives the service to the list
     * adapter.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
        final Podcast21226 activity;

        AudioCacheServiceConnection(Podcast21226 activity) {
            this.activity = activity;
        }

        public final void onServiceConnected(ComponentName className, IBinder service) {
            activity.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            activity.audioCacheBound = true;
            // The name is the one the LOADED broadcast is checked against.
            activity.audioCache.loadCache("Podcast21226_cache.dat");
            // Autoplay is set only when the player is already on this playlist.
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.setAutoPlay(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) activity.getListAdapter();
            if (adapter != null) {
                // The adapter gets the cache only if it exists already; if the cache binds first,
                // bindPlaylistView passes it on later.
                adapter.setAdapterSource(activity.audioCache);
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            activity.audioCacheBound = false;
            PodcastListAdapter adapter = (PodcastListAdapter) activity.getListAdapter();
            if (adapter != null) {
                // The adapter then stops reading cache state, although audioCache itself still
                // holds the old reference.
                adapter.setAdapterSource(null);
            }
        }
    }

    /**
     * Shows the player's position on the seek bar, once a second while playing.
     */
    static final class UpdateRunnable implements Runnable {
        final Podcast21226 activity;

        UpdateRunnable(Podcast21226 activity) {
            this.activity = activity;
        }

        public final void run() {
            // It stops quietly when the player is not bound or the seek bar is gone.
            if ((activity.audioService == null) || (activity.seekBar == null)) {
                return;
            }
            int position = activity.audioService.getPosition();
            activity.seekBar.setProgress(position);
            // A position of -1 shows "0:00" instead of a formatted time.
            activity.setCurrentTimeText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
            // It reposts only while playing, so the loop ends on its own once playback pauses or
            // stops.
            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.updateRunnable, 1000);
            }
        }
    }

    /**
     * Replaces the progress dialog by the track info dialog.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Podcast21226 activity;
        final AudioItem item;
        final TrackMetadata info;

        ShowTrackInfoRunnable(Podcast21226 activity, AudioItem item, TrackMetadata info) {
            this.activity = activity;
            this.item = item;
            this.info = info;
        }

        public final void run() {
            // The progress dialog is removed, not just dismissed. showingTrackInfo must be set
            // before showDialog, because onPrepareDialog fills the dialog only while it is true.
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            activity.setTrackInfo(item, info);
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** The track info dialog's OK button. */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {
        final Podcast21226 activity;

        TrackInfoOkListener(Podcast21226 activity) {
            this.activity = activity;
        }

        public final void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
        }
    }

    /** Cancelling the track info dialog. */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        final Podcast21226 activity;

        TrackInfoCancelListener(Podcast21226 activity) {
            this.activity = activity;
        }

        public final void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /** Restores the track info dialog's scroll offset. */
    static final class ScrollRestoreRunnable implements Runnable {
        final Podcast21226 activity;
        final ScrollView scroll;

        ScrollRestoreRunnable(Podcast21226 activity, ScrollView scroll) {
            this.activity = activity;
            this.scroll = scroll;
        }

        public final void run() {
            // The stored offset is applied after the dialog's layout pass, because
            // ScrollRestoreRunnable is posted to the scroll view.
            scroll.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * Receives a live stream's metadata. A page that could not be read is remembered in
     * lastBadHtml, so it is not fetched again.
     */
    static final class StreamInfoCallback implements PlaybackEventListener {
        final Podcast21226 activity;
        final AudioItem item;

        StreamInfoCallback(Podcast21226 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void onResult(TrackMetadata info) {
            activity.loadTrackInfo(item, info);
        }

        public final void onError(String url, int code) {
            // Only codes -3 and -1 mark the URL as failed; other codes leave lastBadHtml
            // unchanged, so the stream can be fetched again.
            if ((code == -3) || (code == -1)) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * An asset that cannot be opened: the dialog shows what the item itself knows.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Podcast21226 activity;
        final AudioItem item;

        TrackInfoErrorRunnable(Podcast21226 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public final void run() {
            // The progress dialog is removed first, and showingTrackInfo is set before showDialog
            // so onPrepareDialog fills the dialog with the title and description alone.
            activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
