/*
 * Drives the podcast episode list screen. It builds or loads the playlist, shows it through a
 * PodcastListAdapter, and passes play, pause, download, share, ringtone and track-info requests to
 * the audio, cache, ringtone and playlist manager services. onStart binds the services and
 * registers four broadcast receivers, and onStop releases all of them. The receivers and
 * connection helpers read and write package-visible fields such as playlist, audioService and
 * audioCacheService directly. Playlists reach and leave the manager through its static
 * setCurrentPlaylist and getCurrentPlaylist slot, and results come back later as broadcasts.
 * Scroll position, repeat mode and track-info dialog text are kept across restarts and
 * configuration changes through preferences and the saved instance bundle.
 */
package com.mivorio.dev341420.app596037;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * getListView and getListAdapter return this screen's single ListView and its PodcastListAdapter.
 * onClick dispatches the player and mode buttons by view id.
 */
public class Podcast21235 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Static and never reassigned in this class, so the download entries of the context menu
     * depend only on the cache checks.
     */
    private static boolean downloadsEnabled = true;

    // Local state
    int sourceMode = -1;
    /**
     * When true, the next updateList that has both a playlist and a bound service may restart
     * playback from track 0, and then clears the flag. onCreate and restoreQueue reset it to
     * false.
     */
    boolean restorePending;
    /**
     * Added to a list row position to turn it into a playlist index, in the context menu handlers
     * and in onListItemClick.
     */
    private int listOffset;
    /**
     * ListView state taken in onSaveInstanceState, read back in onRestoreInstanceState and applied
     * once in onResume, then dropped.
     */
    private Parcelable listState;
    /**
     * Display rotation read at the end of onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Cleared by resetCacheState.
     */
    AdapterSource adapterData;
    /**
     * Refresh action item found in onCreateOptionsMenu. It is null when the menu has no refresh
     * item, and then showRefreshProgress only records a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Default play mode, read again from PodcastPreferences in each onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Playlist shown in the list. The manager receiver replaces it, and the other receivers and
     * CacheLoadTask read it, so null means no list has arrived yet.
     */
    Playlist playlist;
    /**
     * Created on first use by setRepeatMode and reused, so successive mode messages go through one
     * Toast.
     */
    private Toast toast = null;
    /**
     * Set when the activity is retained across a configuration change and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text put in the track title view. It is saved in the bundle so onCreate can show it
     * again.
     */
    private String statusText;
    /**
     * Keeps a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. It gates loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    boolean blinkVisible = false;

    // Track info state
    AudioItem trackInfoItem;
    /**
     * volatile, so a value written on another thread is seen by hasNewHtml on the main thread. It
     * is saved and restored across recreation.
     */
    volatile String lastHtml;
    /**
     * Texts of the track info dialog, filled by setTrackInfo and kept in the instance bundle. In
     * onPrepareDialog a null or empty field hides the heading, divider and text of its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied by ScrollViewRunnable after layout.
     */
    int trackInfoScrollY;
    /**
     * Restored from the bundle. onPrepareDialog fills dialog 2 only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated for dialog 2. It is null until that dialog is first created, and
     * onPrepareDialog and onSaveInstanceState check for that.
     */
    private View trackInfoView;
    /**
     * Metadata task now loading track info. The progress dialog's cancel listener and onDestroy
     * cancel it, and loadTrackInfo and a failed asset open clear it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Latest CacheLoadTask. Each starter cancels the previous task first, and onStop cancels the
     * task and clears the field.
     */
    CacheLoadTask cacheSyncTask;

    // Menu state
    private boolean shareEnabled = true;
    /**
     * Never set true in this class, so onCreateOptionsMenu removes the share item from the action
     * bar. Sharing a single row goes through context group 4 instead.
     */
    private boolean shareMenuEnabled = false;

    // Audio Player state
    AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop. Null means it is not registered.
     */
    private Podcast21235$AudioServiceReceiver audioServiceReceiver;
    /**
     * Checked by playTrack, startPlayerService and onStop before they bind or unbind.
     */
    boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection has not arrived yet. Together with serviceBound it
     * stops a second bind, and onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    // Player UI
    SeekBar progressBar;
    /**
     * Cached lookup of the title view. playTrack and onStop clear it, so the next setTitleText
     * finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by the player receiver and setTimeText. It stays null when the layout has
     * no such view.
     */
    TextView currentTimeView;

    // Set Ringtone menu options
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled, these flags gate context groups 1 to 3, and none of them is
     * set true in this class.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    // Image support
    private ImageView backgroundImage;

    // Cache service state
    private Podcast21235$AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Bound cache service used for download, progress and status queries. Null until bound and
     * after onStop.
     */
    AudioCacheService audioCacheService;
    /**
     * Checked with audioCacheBinding so onStart binds once and onStop unbinds once.
     */
    boolean audioCacheBound;
    /**
     * Marks a cache bind whose connection hasn't arrived. onStop unbinds while this is set too,
     * which releases a pending bind.
     */
    private boolean audioCacheBinding;

    // Remote Playlist service state
    private Podcast21235$PlaylistManagerReceiver playlistManagerReceiver;

    // Set Ringtone service state
    private Podcast21235$SetRingtoneReceiver setRingtoneReceiver;

    // Handler
    private final Handler handler = new Handler();

    // Service Connection
    private ServiceConnection playerConnection = new PlaybackServiceConnection(this);

    // Cache Service Connection
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    // Progress ticker
    private ProgressTicker playbackObserver = new ProgressTicker(new ListBlinkRunnable(this));
    /**
     * Bound to this activity once at construction, so every user of the field shares one instance.
     */
    Runnable deferredRunnable = new ListProgressUpdater(this);

    // Other static
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Builds a share line for one item. The argument of R.string.listening_to is the title, then
     * any of artist, album and a formatted date in parentheses, then a space and the item's URI.
     * For title Ep 1, artist Ann, album Live and no date, the argument is "Ep 1 (Ann, Live) "
     * followed by the URI. Without a title only the URI is used. A null item, or one with neither
     * title nor URI, gives an empty argument that still goes through the string resource.
     */
    private String buildItemTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.getTitle();
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.getArtist();
                String trackAlbum = item.getAlbum();
                String trackYear = item.getDate();
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            // DateParser turns the stored date text into a Date, and
                            // formatDateTime renders it as an abbreviated date for the device
                            // locale.
                            long date = DateParser.parse(trackYear).getTime();
                            trackTitle += ", " + DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            long date = DateParser.parse(trackYear).getTime();
                            trackTitle += ", " + DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        long date = DateParser.parse(trackYear).getTime();
                        trackTitle += DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                // The title is non-empty in this branch, so the space before the URI is always
                // added.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.getUri();
                text = trackTitle;
            } else {
                String trackUrl = item.getUri();
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    trackTitle = item.getUri();
                    text = trackTitle;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to the label used in setAsRingtone's error toasts. Any other
     * value throws, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getStreamTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // This is a programming error!
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Builds a playlist with this screen's path, shuffle mode and detail activity but no track
     * resources, and publishes it in the manager's static slot. It then asks the manager service
     * to expand it from the four track resource arrays and save it as JSON. The outcome returns as
     * a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until then. If the
     * builder returns null, the user is told and the list is redrawn with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast21235_PlaylistManager.class);

        String playlistPath = "Podcast21235/podcast_playlist_596037_341420_21235";
        ShuffleMode shuffleMode = getShuffleMode();
        // Repeat starts OFF here. The PLAYLIST_EXPANDED handler later applies the stored repeat
        // mode from preferences.
        RepeatMode repeatMode = RepeatMode.OFF;
        String itemClass = "com.mivorio.dev341420.app596037.Podcast21235_Episode";
        Playlist newPlaylist = new PlaylistExpander(this)
            .setPath(playlistPath)
            .setExpandMode(PlaylistExpandMode.MANUAL)
            .setShuffleMode(shuffleMode)
            .setRepeatMode(repeatMode)
            .setDetailActivity(itemClass)
            .build();

        if (newPlaylist != null) {

            // The list is published before the intent is sent, so it is already in the slot when
            // the service handles EXPAND.
            Podcast21235_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Only resource ids travel in the intent: files, titles, descriptions and track types,
            // in the same four arrays onCreate uses to build a list directly.
            int resId = R.array.Podcast21235_track_files;
            intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID", resId);
            resId = R.array.Podcast21235_track_titles;
            intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID", resId);
            resId = R.array.Podcast21235_track_descriptions;
            intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
            resId = R.array.Podcast21235_track_types;
            intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);

            intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME",
                    "Podcast21235_playlist.json");
            // Makes the manager save after expanding, which is why the PLAYLIST_EXPANDED handler
            // never calls savePlaylist.
            intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // If the options menu isn't built yet, the request is kept in startProgressWhenReady
            // and applied by onCreateOptionsMenu.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * True only when both exist and the service's playlist matches the shown one. The player
     * receiver and the prev/next buttons use it to tell playback of this list from playback of
     * another.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Chooses the share text. For a stream it uses the now-playing text, unless that equals the
     * no-track string, followed by the current item's URI. Otherwise it uses the title line of the
     * playlist's current item. When the text is still empty, it falls back to a listening-to line
     * with the screen's title. The result is placed in a plain-text ACTION_SEND intent.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null) {
            // Streaming is checked only when the service is bound. When it isn't, the playlist's
            // own current index is used, and -1 there means there is no item to name.
            if (audioService.isStreaming()) {
                // We are playing a stream
                String trackName = audioService.getNowPlayingText();
                if ((trackName != null) && (trackName.length() > 0)
                        && !trackName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackName);
                }
                // The URI is appended even when the now-playing text was skipped, so a stream with
                // no track text still shares its address.
                AudioItem item = audioService.getCurrentItem();
                if (item != null) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.getUri();
                }
            } else {
                // We are playing a playlist
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        shareText = buildItemTitle(item);
                    }
                }
            }
        } else {
            if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = buildItemTitle(item);
                }
            }
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    MenuHelper.getTitle(this, sourceMode));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return sendIntent;
    }

    /**
     * Reads the stored repeat mode name from the SoundBoardActivity preferences file, with OFF as
     * the default. valueOf throws if the stored text isn't a RepeatMode constant name.
     */
    final RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(this.getSharedPreferences(
                "com.mivorio.dev341420.app596037.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the bound service and the shown playlist, then stores its name under
     * REPEAT_MODE, where getRepeatMode reads it back. That stored value is what the repeat button
     * in onClick cycles from. commit writes synchronously. A non-empty statusText is shown through
     * the one reused toast, and the options menu passes null to change the mode silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0)) {
            if ((statusText != null) && (statusText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * On the first call it creates the PodcastListAdapter with the playlist and the cache service.
     * Later calls hand the existing adapter the current playlist and, when bound, the cache
     * service. It then scrolls to the row stored by savePlaybackState. A null list view does
     * nothing.
     */
    void updateList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                // Set the adapter
                PodcastListAdapter podcastAdapter = new PodcastListAdapter(this, playlist,
                        audioCacheService, R.layout.podcast_list_row_podcast21235);
                setListAdapter(podcastAdapter);
            } else {
                PodcastListAdapter podcastAdapter = (PodcastListAdapter) getListAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        podcastAdapter.setAdapterSource(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                int pixels = prefs.getInt("listTop", 0);
                ListView listView = getListView();
                // Restores the first visible row and its top offset. For example, row 5 scrolled
                // 12 pixels past the top is stored as listIndex 5 and listTop -12, and lands back
                // in the same place.
                listView.setSelectionFromTop(position, pixels);
            }

            // The restore runs at most once. It needs a playlist and a bound service, and clears
            // restorePending whether or not playback started.
            if (restorePending && (playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback restarts at track 0 only when the service is stopped, or paused on a
                // different list. A paused session of this same list is left as it is.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    // Start again from the first track of this list
                    playTrack(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * Makes position the playlist's current index, points the service at this playlist and sends
     * the play action with TRACK_INDEX. When the cache service has a stored position for the
     * item's URI, that position goes along as SEEK_TO, so playback resumes where it stopped. The
     * item is read from the list adapter, so the adapter must already be set. With no bound
     * service nothing is sent and nothing is bound.
     */
    void playTrack(int position) {
         if (playlist != null) {
             playlist.setCurrentIndex(position);
         }

         AudioItem item = (AudioItem) getListAdapter().getItem(position);
         if (item != null) {
             if (audioService != null) {
                 audioService.setPlaylist(playlist);
                 audioService.setPlayerType(2);
                 audioService.setAutoPlay(true);

                 Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                 intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", position);
                 if (audioCacheService != null) {
                     int lastPosition = audioCacheService.getProgress(item.getUri());
                     // A negative value means there is no stored position, and SEEK_TO is left
                     // out.
                     if (lastPosition >= 0) {
                         intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", lastPosition);
                     }
                 }

                 startService(intent);
                 // View header is probably linked to the previously playing track
                 trackTitleView = null;

                 // When the connection isn't up yet, the same play intent is used for the bind.
                 if (!serviceBound) {
                     serviceBinding = true;
                     bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                 }
             }
         }
     }

    /**
     * Publishes the shown playlist in the manager's static slot, then asks the manager to write it
     * to the screen's JSON file. The slot is filled first so the service finds this list when it
     * handles SAVE.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.SAVE", null,
                this, Podcast21235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21235_playlist.json");
        Podcast21235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON playlist, accepting a file up to age milliseconds
     * old. The outcome returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.action.LOAD", null,
                this, Podcast21235_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21235_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The text is stored even when the view can't be found yet, so onSaveInstanceState still keeps
     * it. The view is looked up again after playTrack or onStop clears the reference.
     */
    void setTitleText(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * True for a non-null value that differs from lastHtml. onPrepareDialog passes the stream URL
     * and fetches stream metadata only in that case.
     */
    boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * Checks the disk path that the cache service maps the URL to. It is false while the cache
     * service is unbound or the URL is empty. CacheLoadTask calls it from its worker thread.
     */
    boolean hasCachedFile(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Ends the current load by clearing the task and the item. It then posts a
     * PlayAfterLoadRunnable carrying the item and metadata to the handler created with this
     * activity.
     */
    void loadTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new PlayAfterLoadRunnable(this, item, metadata));
        }
    }

    /**
     * item must be non-null. Null or TrackMetadata.empty() gives only the item title and no stream
     * section. Artist, album and year are always cleared, so the dialog hides those sections. A
     * nonzero stream status shows as online.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by reference, so only that returned instance counts as
        // empty.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            // When the stream reports a song title, it goes below the item title after a blank
            // line.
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
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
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

    // Hands the given playlist to the service, keeping the service on its current track
    final void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds a list that
        // differs from the screen's current one and doesn't match the new one, the method returns
        // before touching the service, so playback of another list continues unchanged.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below whenever the service already holds a
                // playlist.
                Playlist.prepare();
                // When the service's list equals the screen's current list, the index search is
                // skipped and only the player state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the new list,
                    // first as the same item and then by URI. For example, a service index of -1
                    // with its current item at position 5 of the new list gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that wasn't found stays -1, isValidIndex rejects it, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service holds a list, so the new list's context
                // menu shows the right pause and stop entries.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(2);
        }
    }

    /**
     * Stores the first visible row and its top offset for updateList, plus the player state name
     * and the current track. It runs in onPause and before a refresh, so the scroll position
     * survives the rebuilt list.
     */
    private void savePlaybackState() {
        int lastIndex = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        // An empty list has no first child, so the offset is stored as 0.
        int lastTop = child == null ? 0 : child.getTop();

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", lastIndex);
                editor.putInt("listTop", lastTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The indeterminate progress layout replaces the refresh icon. Without the menu item, the
     * request waits in startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the plain refresh icon. The pending flag is cleared
     * too, so a later menu build doesn't start the spinner again.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Prefers the shown playlist's mode, then the bound service's mode, and falls back to
     * SEQUENTIAL when neither exists. The playlist manager receiver reads it before replacing the
     * playlist for this reason.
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
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, using a START intent. The
     * binding flag blocks a second bind while the first connection is pending. Its only caller in
     * this file is onStart.
     */
    final void startPlayerService() {
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Activity methods
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onClick(View v) {
        // With a bound service, play, pause and stop go through service intents. Prev and next go
        // to the service only while it plays this list. Otherwise they move the local playlist's
        // current index and redraw the list. Without a playlist, prev and next show the
        // no-playlist toast.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int initialPos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", initialPos);
                    intent.putExtra(
                            "com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
                            2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The local step changes only which row is current. Nothing plays until a play
                // request is made.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
            	// Shuffle toggles between the two modes, starting from getShuffleMode. The new
            	// mode is applied only to the shown playlist and is not stored. Without a playlist
            	// neither the mode nor the toast changes.
            	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            	String statusText = "";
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
            } else if (id == R.id.indicator_repeat_box) {
            	// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
            	// the stored mode. setRepeatMode saves and announces each step.
            	RepeatMode repeatMode = getRepeatMode();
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
     * The menu item id carries the row position that onCreateContextMenu stored, and adding
     * listOffset turns it into a playlist index. The group id selects the action. Unknown groups,
     * and an item id of -1, go to the base class. Every group listed here reports the item as
     * handled, even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AudioItem pItem;
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            itemId += listOffset;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the item as ringtone, notification sound or alarm, each only
                // while its flag is on.
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Shares one row's title line as plain text. A bad index or a missing playlist
                    // gives a toast instead of a chooser.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem =
                                playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = buildItemTitle(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        MenuHelper.getTitle(this, sourceMode));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);
                        if (pItem != null) {
                            pItem.getTrackType().isLiveStream();
                            trackInfoItem = pItem;
                            // Stores the item and shows dialog 3, the progress dialog. showDialog
                            // runs onPrepareDialog, which starts the metadata load for
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);
                        // Only remote items that aren't live streams can be downloaded. With a
                        // bound cache service the download starts directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true goes to the service, and its later DOWNLOADED
                        // broadcast makes the cache receiver start playback.
                        if ((pItem != null) && pItem.isRemote() && !pItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(pItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", pItem.getUri());
                                intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);
                        // Same as group 11, but the intent carries AUTOPLAY false, so the file is
                        // only stored.
                        if ((pItem != null) && pItem.isRemote() && !pItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(pItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", pItem.getUri());
                                intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        pItem = playlist.getItem(itemId);
                        if (pItem != null) {
                            // Cancelling needs the bound cache service. There is no intent
                            // fallback here.
                            audioCacheService.cancelDownload(pItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row through playTrack. 14 is the stream entry
                // offered for uncached remote items, and 15 is the play entry for all other items.
                case 14:
                    // Stream
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only when this screen's list is the one playing and
                        // the row is its current track.
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.setPlayerType(2);
                                audioService.setAutoPlay(true);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.setPlayerType(2);
                                audioService.setAutoPlay(true);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updatedList;
                        // For the playing row, the player seeks to 0 and the stored progress is
                        // zeroed. For any other row only the stored progress is zeroed, which
                        // needs the cache service. The list is redrawn only when one of these ran.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.setPlayerType(2);
                            audioService.setAutoPlay(true);

                            // Reset the track position to the beginning
                            audioService.seekTo(0);

                            // Clear the saved position so the next attempt to play it
                            // does not use the last position
                            if (audioCacheService != null) {
                                // Zeroing the stored position matters because playTrack sends any
                                // non-negative stored position as SEEK_TO.
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            updatedList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            updatedList = true;
                        } else {
                            updatedList = false;
                        }
                        if (updatedList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        pItem = playlist.getItem(itemId);
                        if (pItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes to the bound service when there is one, otherwise
                                // through a DELETE intent. The cache receiver's DELETED branch
                                // then shows the toast.
                                audioCacheService.deleteItem(pItem.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", pItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Returns at once, bypassing the handled flag.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid and the item isn't a live stream, and, for TYPE_RINGTONE, that the device has a
     * phone radio. It then hands the item, the playlist folder and the type to SetRingtoneService.
     * Each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Make sure we can access the file
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getStreamTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean haveCellularCoverage = true;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // PHONE_TYPE_NONE marks a device without telephony. Such a device
                            // can't ring for calls, but notification and alarm sounds are still
                            // allowed.
                            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                                haveCellularCoverage = false;
                            }
                        }
                        if (!haveCellularCoverage && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getStreamTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up the list screen, restores track-info and menu state from the bundle, and then
     * chooses how the playlist is obtained. If the manager is already loading or expanding, the
     * screen waits for its broadcast. If the track arrays describe an expandable list, a saved
     * copy is requested. Otherwise the list is built straight from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The theme id is read once. A value other than -1 means it is already set.
        if (sourceMode == -1) {
            sourceMode = MenuHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, themeHelper.lookup(this, "gallery"));
            MenuHelper.applyTheme(this, actionBar, sourceMode);
        }

        ListView listView = getListView();
        // Long-pressing a row calls onCreateContextMenu.
        registerForContextMenu(listView);

        // Update the background
        backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, this.getResources(),
                    R.drawable.podcast21235_background_image);
        }

        boolean haveData = false;
        if (savedInstanceState != null) {
            // haveData becomes true when the dialog was showing or a track-info item was being
            // loaded. Either one forces a zero age limit for the playlist load below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveData = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastHtml;
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveData = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        restorePending = false;
        if (!Podcast21235_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment stores isExpandable's result in playlistExpandable, and the branch
            // tests that same value.
            if (playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast21235_track_types, R.array.Podcast21235_track_files)) {
                // Load the saved playlist; it may be up to 24 hours old unless track info is being restored
                needRefreshAction = true;
                // 0 while track info is being restored. Otherwise 24 × 60 × 60 × 1000 = 86,400,000
                // ms, one day.
                long maxAgeSecs = showingTrackInfo || haveData ? 0 : ((24*60*60)*1000);
                loadPlaylist(maxAgeSecs);
            } else {
                // Construct a playlist from the predefined items
                playlist = new PlaylistExpander(this)
                .setPath("Podcast21235/podcast_playlist_596037_341420_21235")
                .setResources(this, R.array.Podcast21235_track_files,
                        R.array.Podcast21235_track_titles,
                        R.array.Podcast21235_track_descriptions,
                        R.array.Podcast21235_track_types)
                        .setExpandMode(PlaylistExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21235_Episode")
                        .build();
                // A list built from resources is shown immediately. The expandable path shows
                // nothing until PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                updateList(listView);
            }
        } else {
            // The playlist manager is already handling the playlist
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh start. After recreation they came from
                // the bundle.
                playlistExpandable = 
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast21235_track_types,
                                R.array.Podcast21235_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast21235_PlaylistManager.isExpanding(this)) {
                // The progress bar gets hidden when the expansion completes
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.attachLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityTheme.showLaunchNotice(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants.
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the row's menu from playlist, cache and player state. Each entry's item id is the row
     * position, and its group id is the action that onContextItemSelected runs. Playback and
     * download entries are added only while the cache service is bound. Share is added for every
     * existing row, and a position beyond the playlist gets no menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int offsetPosition = info.position;
        int itemPosition = offsetPosition + listOffset;

        // Verify that the item still exists (e.g.: right after sync)
        boolean exists = false;
        if (playlist != null) {
            if (playlist.isValidIndex(itemPosition)) {
                exists = true;
            }
        }
        if (exists) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback options
            if (audioCacheService != null) {
                // The first branch covers remote, non-local items that aren't cached yet. Every
                // other item takes the else branch, with its play, pause, stop, rewind and delete
                // entries.
                if ((item != null) && item.isRemote() && !item.isLocal()
                        && !audioCacheService.isCached(item.getUri())) {
                    if (downloadsEnabled) {
                        boolean allowDownload = false;
                        String streamUrl = item.getUri();
                        if (audioCacheService != null) {
                            CacheState cacheState = audioCacheService.getStatus(streamUrl);
                            // Download is offered only when the URI isn't queued, downloading,
                            // downloaded or playing. Download-and-play is also withheld while the
                            // URI is streaming.
                            allowDownload = (cacheState != CacheState.QUEUED)
                                    && (cacheState != CacheState.DOWNLOADING)
                                    && (cacheState != CacheState.DOWNLOADED)
                                    && (cacheState != CacheState.PLAYING);
                        }
                        if (allowDownload) {
                            boolean allowStreamAndDownload = true;
                            if (audioCacheService != null) {
                                if (audioCacheService.getStatus(item.getUri()) == CacheState.STREAMING) {
                                    allowStreamAndDownload = false;
                                }
                            }
                            if (allowStreamAndDownload) {
                                menu.add(11, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean canStop = false;
                    if (audioCacheService != null) {
                        if (audioCacheService.getStatus(item.getUri()) == CacheState.DOWNLOADING) {
                            canStop = true;
                        }
                    }
                    if (canStop) {
                        menu.add(13, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheState cacheState = audioCacheService.getStatus(item.getUri());
                        // Stream is offered in the same states as download, except that a queued
                        // item may be streamed and a streaming one may not.
                        canStream = (cacheState != CacheState.STREAMING)
                                && (cacheState != CacheState.DOWNLOADING)
                                && (cacheState != CacheState.DOWNLOADED)
                                && (cacheState != CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(14, info.position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    boolean haveCurrentTrack = false;
                    if (audioService != null) {
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemPosition)) {
                                haveCurrentTrack = true;
                            }
                        }
                    }
                    if (haveCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (haveCurrentTrack
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);

                        // A position past 0 on the playing track offers rewind. For any other row,
                        // a stored progress above 0 is what counts.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Check if the item has a progress record
                        int progress = audioCacheService.getProgress(item.getUri());
                        if (progress > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean haveCurrentTrack = false;
                    if (audioService != null) {
                        if ((playlist != null) && playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemPosition)) {
                                haveCurrentTrack = true;
                            }
                        }
                    }

                    // This branch reads the state from the playlist, which attachPlaylistToService
                    // copies from the service.
                    PlayerState state = playlist.getPlayerState();
                    // Don't show the Play option while the current track is playing
                    if (!haveCurrentTrack || (state != PlayerState.Playing)) {
                        menu.add(15, info.position, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (haveCurrentTrack) {
                        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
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
                        // Check if we have a progress record for the item
                        int progress = audioCacheService.getProgress(item.getUri());
                        if (progress > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for files already in the cache.
                    if ((item != null) && audioCacheService.isCached(item.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog id 0 comes from DialogFactory. Id 2 is the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate
     * progress dialog shown while metadata loads, and cancelling it stops the load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DismissListener(this))
                .setOnCancelListener(new CancelListener(this))
                .create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the menu and removes the share item, since shareMenuEnabled is false. It removes
     * the refresh item too unless needRefreshAction is set, and applies a spinner request made
     * before the menu existed. refreshMenuItem is reassigned on every build, so it never refers to
     * an earlier menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        MenuHelper.addCommonItems(inflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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

        AudioService oldService = audioService;

        // Prevent any pending task from attempting to write to non-existent UI
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        // The binding itself was released in onStop. Only the reference is dropped here.
        audioService = null;

        if (backgroundImage != null) {
            // Drops both drawables, so the loaded background image isn't referenced by the view
            // any longer.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) { 
        // A negative index doesn't open the episode screen, but the base class is still called.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast21235_Episode.class);
            // Only the index travels in the intent, so the playlist is published in the manager's
            // slot first. CLEAR_TOP brings back an episode screen already on the back stack
            // instead of stacking a new one. ActivityTracker.execute runs the start through a
            // DeferredStart.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast21235_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityTracker.execute(this, new DeferredStart(this, intent));
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Items left unhandled fall through to MenuHelper.handleMenuItem and then to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets updateList return to the same rows when
                // the refreshed list arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                handled = true;
                startActivity(buildShareIntent());
                break;
            // The shuffle items only set a local value and report false, so they pass on to
            // MenuHelper.handleMenuItem and the base class.
            case R.id.shuffle_mode_on:
            	ShuffleMode shuffleMode;
                shuffleMode = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist and change the mode without a toast, since they
                // pass null status text.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                String statusText = getString(R.string.no_current_track);
                if ((playlist != null) && (audioService != null)) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    // Opens the episode screen at the playing track only when the service plays
                    // this list. This is the same check onPrepareOptionsMenu uses to show the
                    // item.
                    if (isSamePlaylist && (trackIndex != -1)) {
                        Intent episodeIntent = new Intent(Podcast21235.this, Podcast21235_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast21235_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    } else {
                        Toast.makeText(Podcast21235.this, statusText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast21235.this, statusText, Toast.LENGTH_LONG).show();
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
        // Runs every time the screen leaves the foreground, so the stored row and player state
        // stay current for updateList.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // showDialog calls this every time before the dialog is shown. For dialog 2 it copies the
        // saved track info into the view, hides the heading, divider and text of each empty
        // section, and restores the scroll offset. For dialog 3 it starts the metadata task that
        // fits the item: stream metadata for a live stream whose URL differs from lastHtml,
        // metadata from the app's assets for asset items, and stream track metadata for all
        // others.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Show the track title
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show the track artist
                    View artistHdrView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTopView = trackInfoView.findViewById(R.id.artist_line);
                    titleView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHdrView != null) {
                            artistHdrView.setVisibility(View.VISIBLE);
                        }
                        if (artistTopView != null) {
                            artistTopView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoArtist);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHdrView != null) {
                            artistHdrView.setVisibility(View.GONE);
                        }
                        if (artistTopView != null) {
                            artistTopView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    // Show the track album
                    View albumHdrView = trackInfoView.findViewById(R.id.album_heading);
                    View albumTopView = trackInfoView.findViewById(R.id.album_line);
                    titleView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHdrView != null) {
                            albumHdrView.setVisibility(View.VISIBLE);
                        }
                        if (albumTopView != null) {
                            albumTopView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoAlbum);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHdrView != null) {
                            albumHdrView.setVisibility(View.GONE);
                        }
                        if (albumTopView != null) {
                            albumTopView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    // Show the track year
                    View yearHdrView = trackInfoView.findViewById(R.id.year_heading);
                    View yearTopView = trackInfoView.findViewById(R.id.year_line);
                    titleView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHdrView != null) {
                            yearHdrView.setVisibility(View.VISIBLE);
                        }
                        if (yearTopView != null) {
                            yearTopView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoYear);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHdrView != null) {
                            yearHdrView.setVisibility(View.GONE);
                        }
                        if (yearTopView != null) {
                            yearTopView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }
                    // Show the shoutcast status
                    View shoutcastHdrView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTopView = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHdrView != null) {
                            shoutcastHdrView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTopView != null) {
                            shoutcastTopView.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setText(trackInfoShoutcast);
                            titleView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHdrView != null) {
                            shoutcastHdrView.setVisibility(View.GONE);
                        }
                        if (shoutcastTopView != null) {
                            shoutcastTopView.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                    }

                    // Show the track description
                    View descriptionHdrView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTopView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHdrView != null) {
                            descriptionHdrView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTopView != null) {
                            descriptionTopView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the description
                                // text has its height.
                                scrollView.post(new ScrollViewRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHdrView != null) {
                            descriptionHdrView.setVisibility(View.GONE);
                        }
                        if (descriptionTopView != null) {
                            descriptionTopView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    if (trackInfoItem.getTrackType().isLiveStream()) {
                        String url = trackInfoItem.getUri();
                        if (hasNewHtml(url)) {
                            // Save the song for dialog recovery after config change
                            final AudioItem trackItem = trackInfoItem;
                            ShoutcastInfoCallback callback =
                                    new ShoutcastInfoCallback(this, trackItem);
                            MetadataFetchTask2 metadataTask = new MetadataFetchTask2(callback);
                            trackInfoLoader = metadataTask;
                            metadataTask.execute(url);
                        } else {
                            // For the same URL as lastHtml, nothing is fetched and the item is
                            // shown with empty metadata.
                            loadTrackInfo(trackInfoItem, TrackMetadata.empty());
                        }
                    } else {
                        // Save the song for dialog recovery after config change
                        final AudioItem trackItem = trackInfoItem;
                        TrackCallback callback = new TrackCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                            trackInfoLoader = metadataTask;
                            try {
                                String trackUrl = trackItem.getUri();
                                String audioFolder = playlist.getFolder();
                                // Asset paths are relative to the playlist folder when it has one.
                                // For example, folder audio and file a.mp3 open audio/a.mp3.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackUrl = audioFolder + "/" + trackUrl;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(trackUrl);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset can't be opened, the loading state is cleared and
                                // ReportErrorRunnable is posted instead of running the task.
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ReportErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            StreamTrackTask streamTask =
                                    new StreamTrackTask(callback);
                            trackInfoLoader = streamTask;
                            streamTask.execute(trackItem.getUri());
                        }
                    }
                } else {
                    // With no item to inspect, ShowNoTrackRunnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new ShowNoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows go-to-current-track only when the service plays this list and the list has a
        // current index, the same checks its handler makes.
        boolean visible = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && (trackIndex != -1)) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable list is refreshed from the stored status.
        // EXPANDED expands it again, SAVED reloads it with a one-day age limit, and any other
        // status leaves it alone.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            // Load or expand the playlist, depending on its status
            PlaylistStatus status = Podcast21235_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only kept here. onResume applies it to the list view and then drops it.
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

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change. onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the list scroll state and everything the track-info dialog needs to reappear after
        // recreation, including its current scroll offset. It also saves the menu flags and status
        // text that onCreate reads back. The keys must match the ones read in onCreate.
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the player and cache services unless each is already bound or binding. It
        // registers each of the four receivers only when its field is null, so none is registered
        // twice. onStop undoes every step. Each filter lists exactly the actions its receiver
        // compares against.
        super.onStart();
        ActivityTracker.onStart(this);
        MenuHelper.styleActionBar(getSupportActionBar(), sourceMode);
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        startPlayerService();
        if (!audioCacheBound) {
            if (!audioCacheBinding) {
                audioCacheBinding = true;
                Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START",
                        null, this, AudioCacheService.class);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioCacheReceiver == null) {
            // Prepare to receive broadcasts from the AudioCacheService
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry the default category match as
            // well as those with no category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast21235$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast21235$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast21235$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast21235$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds both services, detaches the adapter from the cache
        // service, unregisters all four receivers and drops the cached view references.
        if (playlistExpandable) {
            if (!Podcast21235_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Prevent any pending task from attempting to write to non-existent UI
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while a bind is only pending also releases a connection that hasn't been
        // delivered yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PodcastListAdapter podcastAdapter = (PodcastListAdapter) getListAdapter();
        if (podcastAdapter != null) {
            // The adapter stops reading from the cache service before that binding is released.
            podcastAdapter.setAdapterSource((AdapterSource) null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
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
        // Also clears any pending spinner request, so a menu rebuilt after restart starts without
        // one.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService oldService = audioService;
    }

    /*
     * The static accessors that this screen's helpers (PlaybackServiceConnection,
     * CacheServiceConnection, ListProgressUpdater) call, under the names they call them by.
     */

    /**
     * Leftover of a logging switch: it has no effect.
     */
    static boolean clearPending() {
        return false;
    }

    /**
     * Despite its name, the autoplay flag the connection gives the service: always true.
     */
    static boolean getCurrentIndex() {
        return true;
    }

    /**
     * Runs the cache sync task again, as the cache LOADED broadcast does.
     */
    static void refreshAdapter(Podcast21235 podcast) {
        // Cancels any running sync first, so only the new task's result redraws the list.
        if (podcast.cacheSyncTask != null) {
            podcast.cacheSyncTask.cancel(true);
        }
        podcast.cacheSyncTask = new CacheLoadTask(podcast);
        podcast.cacheSyncTask.execute();
    }

    /**
     * Starts this screen's list from its first track through playTrack. That needs the list
     * adapter already set.
     */
    static void restorePlayback(Podcast21235 podcast) {
        podcast.playTrack(0);
    }

    /**
     * Only ends the pending restore.
     */
    static boolean restoreQueue(Podcast21235 podcast) {
        podcast.restorePending = false;
        return false;
    }

    /**
     * Forgets the adapter data and always returns null.
     */
    static AdapterSource resetCacheState(Podcast21235 podcast) {
        podcast.adapterData = null;
        return null;
    }

    /**
     * The same lazy lookup the player receiver does for position broadcasts. Nothing is shown
     * until the view exists.
     */
    static void setTimeText(Podcast21235 podcast, String timeText) {
        if (podcast.currentTimeView == null) {
            podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
        }
        if (podcast.currentTimeView != null) {
            podcast.currentTimeView.setText(timeText);
        }
    }

    /**
     * Formats a millisecond position with TimeFormatter, as the position broadcast handler does.
     */
    static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /*
     * Helpers of this screen whose names other families also use, nested here so that each family's
     * call sites reach its own class.
     */

    /**
     * Cancelling the "getting track info" dialog stops the running metadata task.
     */
    static final class ProgressCancelListener implements DialogInterface.OnCancelListener {
        final Podcast21235 podcast;

        ProgressCancelListener(Podcast21235 podcast) {
            this.podcast = podcast;
        }

        public final void onCancel(DialogInterface dialog) {
            // With no task running this does nothing.
            if (podcast.trackInfoLoader != null) {
                podcast.trackInfoLoader.cancel(true);
                podcast.trackInfoItem = null;
                podcast.trackInfoLoader = null;
                // removeDialog discards the dialog, so the next showDialog(3) creates it again
                // through onCreateDialog.
                podcast.removeDialog(3);
            }
        }
    }

    /**
     * Restores the track info dialog's saved scroll offset.
     */
    static final class ScrollViewRunnable implements Runnable {
        final Podcast21235 podcast;
        final ScrollView view;

        ScrollViewRunnable(Podcast21235 podcast, ScrollView view) {
            this.podcast = podcast;
            this.view = view;
        }

        public final void run() {
            // Scrolls only vertically, keeping x at 0.
            view.scrollTo(0, podcast.trackInfoScrollY);
        }
    }

    /**
     * Background pass over the playlist once the cache is loaded: it uncaches completed items
     * whose file is gone, starts queued downloads and makes the playing statuses follow the
     * player. The list is redrawn when an entry changed.
     */
    static final class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
        final Podcast21235 podcast;

        CacheLoadTask(Podcast21235 podcast) {
            this.podcast = podcast;
        }

        /**
         * Runs on a worker thread and reads the activity's fields once at the start. A missing
         * playlist or cache service returns false, so nothing is redrawn.
         */
        protected final Boolean doInBackground(Void... params) {
            final Playlist list = podcast.playlist;
            final AudioCacheService cache = podcast.audioCacheService;
            final AudioService service = podcast.audioService;
            if ((list == null) || (cache == null)) {
                return Boolean.FALSE;
            }
            boolean changed = false;
            boolean storageReady = StorageChecker.isExternalStorageAvailable();
            boolean samePlaylist = (service != null) && list.matches(service.getPlaylist());
            // When the service plays another list, current is AudioItem.empty(), and the
            // samePlaylist checks below keep every row from being treated as the playing one.
            AudioItem current = samePlaylist ? service.getCurrentItem() : AudioItem.empty();
            // isCancelled is checked on every pass, so a cancel from onStop or from a newer task
            // ends the loop early.
            for (int i = 0; (i < list.size()) && !isCancelled(); i++) {
                AudioItem item = list.getItem(i);
                if (item == null) {
                    continue;
                }
                String url = item.getUri();
                boolean isCurrent = item.isSameAs(current);
                if (cache.contains(url)) {
                    CacheItem cacheItem = cache.getItem(url);
                    // A completed item stays cached only while its file is there.
                    if (cacheItem.isComplete() && !(storageReady && podcast.hasCachedFile(url))) {
                        cache.setCached(url, false);
                        changed = true;
                    }
                    CacheState state = cache.getStatus(url);
                    if (state == CacheState.QUEUED) {
                        if (item.isRemote() && !item.isStreamOnly()) {
                            cache.startDownload(url, false, false);
                        }
                    } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                        // A row marked PLAYING or STREAMING that isn't the player's current item
                        // is reset to STOPPED, for example after the player has moved on to
                        // another track.
                        if (!samePlaylist || !isCurrent) {
                            cache.setStatus(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }
                // The current item's status follows the player.
                if (samePlaylist && isCurrent) {
                    // When the player is neither playing nor paused, the current item keeps the
                    // status the loop left it with.
                    if (service.isPlaying()) {
                        cache.setStatus(url, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        changed = true;
                    } else if (service.isPaused()) {
                        cache.setStatus(url, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        protected final void onPostExecute(Boolean changed) {
            // changed is never null, since doInBackground returns either Boolean.FALSE or
            // Boolean.valueOf. A cancelled task never redraws.
            if (!isCancelled() && changed.booleanValue()) {
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
