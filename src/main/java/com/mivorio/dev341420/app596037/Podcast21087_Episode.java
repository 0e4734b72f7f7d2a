/*
 * Shows one episode of the current playlist and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel or delete it. The shown track is trackIndex in a playlist taken from
 * Podcast21087_PlaylistManager. The index comes from saved state or the TRACK_INDEX intent extra.
 * onStart binds the audio and cache services and registers three receivers, and onStop saves the
 * cache and releases all of them, so the service handles are null outside that window. Commands go
 * to the bound service, or as started-service intents when it is not bound. Receivers and
 * connections update the screen through package-visible fields and helpers.
 */
package com.mivorio.dev341420.app596037;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast21087_Episode 
        extends SherlockActivity {

    /**
     * Id from MenuHelper.getThemeId, used for the action bar title. It is -1 until onCreate looks
     * it up, and a negative result makes the title fall back to app_name.
     */
    int appId = -1;

    /**
     * Static, so it is shared by every instance. It gates all three download items in
     * onPrepareOptionsMenu and the two download entries of the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * -1 means no track has been shown yet. showTrack changes it only after the playlist has
     * returned an item at the new index.
     */
    int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item and builds no share intent.
     */
    private boolean shareEnabled = false;
    /**
     * The cache service loads this file when it connects and saves to it in onStop.
     * AudioCacheServiceReceiver refreshes the menu only for loads of this name.
     */
    static final String CACHE_FILENAME = "Podcast21087_cache.dat";
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Created on the thread that constructs the activity. AudioCacheServiceReceiver uses it for a
     * delayed status runnable.
     */
    final Handler handler = new Handler();

    Playlist playlist;

    /**
     * Preferred play mode for the play button and the Play context item. It is STREAM until
     * onStart reads it from preferences.
     */
    PlayMode playMode = PlayMode.STREAM;

    // Audio service
    AudioService audioService;
    /**
     * True while the audio service is connected. The Binding flag below is set just before
     * bindService, so onStart does not bind a second time while a connection is still pending.
     */
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    private Podcast21087_Episode$AudioServiceReceiver audioServiceReceiver;

    // Download service
    private Podcast21087_Episode$FileDownloaderReceiver fileDownloaderReceiver;

    // Audio cache service
    AudioCacheService audioCache;
    /**
     * cacheServiceBound is set in AudioCacheServiceConnection.onServiceConnected.
     * cacheServiceBinding covers the gap between bindService and that callback, and onStop clears
     * both.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    boolean blinkVisible;
    private Podcast21087_Episode$AudioCacheServiceReceiver audioCacheReceiver;

    // Views
    private ImageView backgroundImage;
    TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by the receivers. It stays null when the layout has no download_progress
     * view.
     */
    ProgressBar downloadProgress;
    /**
     * Kept after the first lookup. onStop clears it, and updateProgress looks it up again on every
     * call.
     */
    SeekBar seekBar;
    private TextView statusText;

    // Action bar items
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Button click listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Set on the pause button and, while playing, on the buttons panel by setPlayButtons.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Service connections
    private ServiceConnection audioServiceConnection = new AudioServiceConnection2(this);
    /**
     * The same instance must be passed to bindService and unbindService. It is therefore created
     * once and reused for every bind.
     */
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);

    // Handles progress ticks
    private ProgressTicker progressTimer = new ProgressTicker(new ProgressTimerCallback(this));

    /**
     * Bundle key under which trackIndex is saved and restored.
     */
    private static final String STATE_TRACK = "Track";

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context item ids added through addMenuItem and handled in onContextItemSelected. Any id they
     * do not match goes to the superclass.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up and kept by the lazy helpers later. Cached fields that are still
        // null here are filled from this layout.
        setContentView(R.layout.podcast_episode_podcast21087);

        final TextView textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            try {
                // parseColor throws IllegalArgumentException for a string it cannot parse. The
                // catch keeps the layout's own colour in that case.
                textView.setTextColor(android.graphics.Color.parseColor("#bae8df"));
            } catch (IllegalArgumentException ignored) {
                // keep the default text colour
            }
        }

        // Set up play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the panel opens the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Set up pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Set up buttons panel
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Set up action bar
        if (appId == -1) {
            // Looked up only while appId is still -1, so a value already set is kept.
            appId = MenuHelper.getThemeId(this, "com.mivorio.dev341420.app596037.Podcast21087");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, themeHelper.lookup(this, "gallery"));
            // A negative id means MenuHelper found no entry, so the app name is shown instead of a
            // feed title.
            if (appId >= 0) {
                MenuHelper.setActionBarTitle(actionBar, MenuHelper.getTitle(this, appId));
            } else {
                MenuHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
            }
        }

        // Load background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21087_background_image);
        }

        // Set frosting
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // Restore state
        if (savedInstanceState != null) {
            // The saved index is kept even though no playlist is loaded at this point. onStart
            // shows a non-negative trackIndex once the playlist has been fetched.
            trackIndex = savedInstanceState.getInt(STATE_TRACK);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Load track from intent
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21087_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Set the volume controls to control music
        ActivityTracker.activityCreated(this);
        // Volume keys adjust the music stream while this screen is in front, instead of the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent lets later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);

            // Load playlist
            final Playlist p = Podcast21087_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, so a null result keeps the
            // playlist already held.
            if (p != null) {
                playlist = p;
            }

            // Set track
            final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX gives -1 and leaves the shown track as it is.
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // The menu items are kept in fields so that updateDownloadItems and updateGotoTrackItem
        // can change their visibility later, outside onPrepareOptionsMenu.
        final com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        // Download menu items
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Set up share provider
        if (shareEnabled) {
            // The share intent is built only here, when the menu is created, from the track shown
            // at that moment.
            final com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    // Example: title "Ep 1", artist "A", no album, and a date that parses gives
                    // "Ep 1 (A, <short date>) <uri>". A date that does not parse is left out.
                    String shareUri = "";
                    final String title = getTitle().toString();
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final String t = audioItem.getTitle();
                            final String artist = audioItem.getArtist();
                            final String album = audioItem.getAlbum();
                            final String dateString = audioItem.getDate();
                            final boolean hasArtist = artist != null && artist.length() > 0;
                            final boolean hasAlbum = album != null && album.length() > 0;
                            final boolean hasDate = dateString != null && dateString.length() > 0;
                            String line = t;
                            if (hasArtist || hasAlbum || hasDate) {
                                line += " (";
                                if (hasArtist) {
                                    line += artist;
                                    if (hasAlbum) {
                                        line += ", " + album;
                                    }
                                    if (hasDate) {
                                        final Date d = DateParser.parse(dateString);
                                        if (d != null) {
                                            line += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    line += album;
                                    if (hasDate) {
                                        final Date d = DateParser.parse(dateString);
                                        if (d != null) {
                                            line += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                // A date alone follows "(" directly, because nothing comes before
                                // it inside the brackets. This gives "Ep 1 (<short date>) <uri>".
                                if (hasDate && !hasArtist && !hasAlbum) {
                                    final Date d = DateParser.parse(dateString);
                                    if (d != null) {
                                        line += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                line += ")";
                            }
                            // The item's URI is always appended after a space, so the shared text
                            // still includes it even when there are no details.
                            line += " ";
                            line += audioItem.getUri();
                            shareUri = line;
                        }
                    } else {
                        // Without a playlist the activity title is shared instead. When the
                        // playlist has no item at trackIndex, shareUri stays empty.
                        shareUri = title;
                    }
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // listening_to is a format string with one argument, the text assembled above.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareUri));
                    actionProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Common items are added after the episode items, and MenuHelper.handleMenuItem answers
        // for them in onOptionsItemSelected.
        MenuHelper.addCommonItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Goto-current-track is visible only when the player's URL is in this playlist, the
            // playlist has a current index, and that index is not the shown one.
            boolean visible = true;
            if (playlist == null || audioService == null) {
                visible = false;
            } else {
                final boolean playerVisible = playlist.containsUrl(audioService.getCurrentUrl());
                final int currentTrackIndex = playlist.getCurrentIndex();
                visible = playerVisible && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
            }

            gotoCurrentTrackItem.setVisible(visible);
        }

        if (downloadEnabled && audioCache != null && playlist != null) {
            final String currentUri = getCurrentUri();

            // Check that URL can be downloaded
            final AudioItem item = playlist.getItem(trackIndex);
            // The download and cancel items apply only to remote items that are not cached yet.
            // Delete is shown whenever the URI is cached.
            final boolean downloadable = item != null && item.isRemote() && !audioCache.isCached(currentUri);

            if (downloadItem != null) {
                // isDownloadable excludes QUEUED and DOWNLOADING, while isDownloading requires one
                // of them. So download and cancel are never visible together.
                downloadItem.setVisible(downloadable && isDownloadable(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(currentUri));
            }
        } else {
            // With downloads disabled, no cache, or no playlist, all three download items are
            // hidden.
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.rewind:
                // Rewind acts when the player's URL belongs to this playlist. It resets the stored
                // progress of the playlist's current item, and the seek bar only when the player
                // is on the shown track.
                if (isPlayerOnPlaylist()) {
                    audioService.seekTo(0);

                    // Reset recorded progress
                    if (audioCache != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlayerOnPlaylist()) {
                    // Stop is sent as a started-service intent instead of a call on the bound
                    // object.
                    startService(new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case R.id.download:
                if (audioCache != null) {
                    // With a bound cache the download starts directly. Otherwise a DOWNLOAD intent
                    // for the same URI, with autoplay off, starts the cache service.
                    audioCache.startDownload(getCurrentUri(), false, false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCache != null) {
                    // Cancelling needs the bound cache, and nothing happens without it.
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.goto_current_track:
            {
                if (playlist != null) {
                    final int current = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, and a toast reports it.
                    if (current != -1) {
                        showTrack(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                final Intent prefsIntent = new Intent(this,PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case R.id.delete:
                if (audioCache != null) {
                    // Delete works like download: a direct call on the bound cache, or otherwise a
                    // DELETE intent with the URI. AudioCacheServiceReceiver shows the result
                    // through the DELETED broadcast.
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                // Other ids go first to MenuHelper and then to the superclass. ret becomes false
                // only when neither of them handles the item.
                if (!MenuHelper.handleMenuItem(this, item)) {
                    if (!super.onOptionsItemSelected(item)) {
                        ret = false;
                    }
                }
                break;
        }

        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        // Dialog id 0 is built by DialogFactory, and every other id is left to the superclass.
        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    private boolean isDownloadable(String uri) {
        // False while no cache is bound. Otherwise true for any status except QUEUED, DOWNLOADING,
        // DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
        boolean ret = false;
        if (audioCache != null) {
            final CacheState status = audioCache.getStatus(uri);
            ret = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
        }
        return ret;
    }

    private boolean isDownloading(String uri) {
        // True only for QUEUED or DOWNLOADING, and false while no cache is bound.
        boolean ret = false;
        if (audioCache != null) {
            final CacheState status = audioCache.getStatus(uri);
            ret = (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
        }
        return ret;
    }

    /**
     * Returns an empty string when no playlist is loaded or no item is at the shown index.
     * isCurrentFile never matches an empty URI, so broadcasts are then ignored.
     */
    final String getCurrentUri() {
        final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved. The playlist itself is fetched again from the manager in
        // onStart.
        outState.putInt(STATE_TRACK, trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        // Load playlist
        if (playlist == null) {
            // A playlist already held, for example one set in onNewIntent, is kept.
            playlist = Podcast21087_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast21087_PlaylistManager.getCurrentPlaylist();
        }

        // Show the current track, or the one from the intent
        if (playlist != null) {
            // An index restored from saved state, or shown earlier, takes precedence over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference change made on the preferences screen takes effect
        // when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioServiceBound && !audioServiceBinding) {
            // The flag is set before bindService, so another onStart before the connection
            // callback does not bind twice.
            audioServiceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the type that AudioServiceReceiver accepts in STATE_CHANGED
            // broadcasts.
            intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered once per start. onStop unregisters it and
            // clears the field, so the next onStart registers a fresh one.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
            // Broadcasts that carry no category still match, because only the categories an intent
            // carries must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast21087_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast21087_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // All three receivers keep a reference to this activity. Unregistering them in onStop
            // ends their updates while the screen is not visible.
            audioCacheReceiver = new Podcast21087_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // updateProgress does nothing while audioService is null, which is the case right after a
        // first bind request.
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved while still bound. Without a bound cache, a SAVE_CACHE intent with
        // the same file name starts the service to save it.
        if (audioCache != null) {
            audioCache.saveCache(CACHE_FILENAME);
        } else {
            final Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", CACHE_FILENAME);
            startService(intent);
        }

        // The connection is registered by bindService even before its callback arrives, so it is
        // released while only binding too. The flags and the handle are cleared for the next
        // onStart.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCache = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The kept views are dropped here and looked up again on their next use.
        statusText = null;
        seekBar = null;

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back notifies ActivityTracker and finishes the activity without calling the superclass's
        // handler.
        ActivityTracker.onBackPressed(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // Runs after the superclass's teardown. The drawables are detached from the background
        // view before its field is dropped.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Only the header is added until both the cache and a playlist are available.
            if (audioCache != null && playlist != null) {
                // Check that URL can be downloaded
                final AudioItem item = playlist.getItem(trackIndex);
                // Remote items that are not cached get download, cancel, stream, pause and stop
                // entries. Cached or non-remote items get play, pause and stop instead.
                if (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
                    // The two download entries need downloads to be enabled and a status that
                    // isDownloadable accepts.
                    if (downloadEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentUri())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the item is already streaming, downloading or local
                    final String currentUri = getCurrentUri();
                    boolean streamable = false;
                    if (audioCache != null) {
                        final CacheState status = audioCache.getStatus(currentUri);
                        // Streaming is offered for statuses such as NONE, QUEUED, CANCELLED or
                        // ERROR, but not for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
                        // PAUSED.
                        streamable = status != CacheState.STREAMING && status != CacheState.DOWNLOADING
                                && status != CacheState.DOWNLOADED && status != CacheState.PLAYING
                                && status != CacheState.PAUSED;
                    }
                    if (streamable) {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackPlaying returns false when audioService is null, so the
                    // service calls after && run only while it is bound.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Play is offered unless the player is playing the shown track, including when
                    // it is paused on that track.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                // Rewind appears once the seek bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is offered in every branch whenever the URI is in the cache.
                if (audioCache.isCached(getCurrentUri())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (audioCache != null) {
                    // In the intent fallback, AUTOPLAY is set to true. AudioCacheServiceReceiver
                    // reads it to start playback once the download finishes.
                    audioCache.startDownload(getCurrentUri(), false, true);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case MENU_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.startDownload(getCurrentUri(), false, false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
                break;
            case MENU_STREAM:
                // Stream forces streaming, whatever play mode the preferences set.
                startPlayback(PlayMode.STREAM);
                break;
            case MENU_PLAY:
                // Play uses the mode read from preferences in onStart.
                startPlayback(playMode);
                break;
            case MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case MENU_STOP:
                if (isPlayerOnPlaylist()) {
                    startService(new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case MENU_REWIND:
                if (isPlayerOnPlaylist()) {
                    // Same steps as the options-menu rewind: seek to 0, reset the current item's
                    // stored progress, then reset the bar if the player is on the shown track.
                    audioService.seekTo(0);

                    // Reset recorded progress
                    if (audioCache != null && playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.getUri(), 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case MENU_DELETE:
                if (audioCache != null) {
                    audioCache.deleteItem(getCurrentUri());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int title) {
        // An id already present is skipped, so a branch that adds the same entry twice still gives
        // one item.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, title);
        }
    }

    private boolean isCurrentTrackPlaying() {
        // Checks only that the bound player is on a URL in this playlist at the shown index. It is
        // also true when the player is paused or stopped there.
        return audioService != null && playlist != null && playlist.containsUrl(audioService.getCurrentUrl()) && audioService.getTrackIndex() == trackIndex;
    }

    private boolean isPlayerOnPlaylist() {
        // Like isCurrentTrackPlaying, except that any track of this playlist counts.
        return audioService != null && playlist != null && playlist.containsUrl(audioService.getCurrentUrl());
    }

    private final class PlayClickListener implements View.OnClickListener {

        public PlayClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Plays in the preferred mode. setPlayButtons also puts this listener on the buttons
            // panel while nothing is playing.
            startPlayback(playMode);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        public PauseClickListener() {
        }

        @Override
        public void onClick(View view) {
            // A pause is sent only when the player is on the shown track.
            if (isCurrentTrackPlaying()) {
                pausePlayback();
            }
        }

    }

    void startAudioService(Intent intent) {
        // A started service keeps running after this screen unbinds in onStop. When it is not
        // bound yet, the same intent is used to bind. When it is already bound, the display is
        // refreshed at once.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    private void startPlayback(PlayMode play) {
        // Does nothing without a playlist or when the shown index is not valid in it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The TRACK_INDEX sent below is an index into this playlist, which a bound player
                // receives here first, together with player type 2.
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(2);
                audioService.setAutoPlay(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Assets, local files and stream-only items play directly from the seek bar's
                // position. That position is also stored as the item's progress.
                if (item.isAsset() || item.isLocal() || item.isStreamOnly()) {
                    // Resource or stream-only item
                    final Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);

                    // The seek position is in milliseconds. For example, a bar dragged to 90000
                    // resumes at 1:30, and that value is also stored as the item's progress.
                    final int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.setProgress(item.getUri(), seekPosition);
                    }
                    updateStatus(CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!item.isStreamOnly() && item.isRemote()) {
                    // Remote item - need to decide when to stream or play from cache,
                    // and when to download
                    if (audioCache != null) {
                        // A cached remote item plays from the cache. The status stays STREAMING if
                        // the bound player is already streaming this same file.
                        if (audioCache.isCached(item.getUri())) {
                            // If found in cache, play
                            final Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);

                            final int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.getUri(), seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                updateStatus(CacheState.STREAMING);
                            } else {
                                updateStatus(CacheState.PLAYING);
                            }
                            startAudioService(playIntent);
                        } else if (play == PlayMode.STREAM) {
                            // In stream mode, stream it
                            final Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);

                            final int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.getUri(), seekPosition);
                            // In stream mode, PLAYING is shown if the player already plays this
                            // file from a local copy, and STREAMING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
                                updateStatus(CacheState.PLAYING);
                            } else {
                                updateStatus(CacheState.STREAMING);
                            }
                            startAudioService(playIntent);
                        } else if (isDownloadable(item.getUri())) {
                            // Otherwise, download it and play it from the cache later
                            final String uri = item.getUri();
                            // Download mode needs a status that isDownloadable accepts, a
                            // non-empty URI and external storage. The seek position is stored
                            // first, and a false return from startDownload shows an error toast.
                            if (uri != null && uri.length() > 0) {
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    audioCache.setProgress(item.getUri(), getSeekPosition());
                                    if (!audioCache.startDownload(uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items need the bound cache. Without it only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    final void pausePlayback() {
        if (audioService != null) {
            // Same test as isCurrentTrackPlaying. PAUSED is stored in the cache before the PAUSE
            // intent is sent to the service.
            if (playlist != null && playlist.containsUrl(audioService.getCurrentUrl()) && audioService.getTrackIndex() == trackIndex) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
                }
                startService(new Intent("com.mivorio.dev341420.app596037.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    void showTrack(int index) {
        if (playlist != null) {
            final AudioItem current = playlist.getItem(index);
            // An index without an item leaves trackIndex and every view unchanged.
            if (current == null) {
                return;
            }
            trackIndex = index;

            final String title = current.getTitle();
            final String description = current.getDescription();
            final String artist = current.getArtist();
            String date = "";
            // A date that parses is shown as a short relative span to now, in minute steps. A date
            // that does not parse is shown as its raw string.
            if (current.getDate() != null && current.getDate().length() > 0) {
                final Date dateDate = DateParser.parse(current.getDate());
                final Date now = new Date();
                if (dateDate != null) {
                    date = DateUtils.getRelativeTimeSpanString(dateDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    date = current.getDate();
                }
            }

            final TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }
            final TextView trackText = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // x_of_y receives a 1-based number. For example, index 0 in a playlist of 12 shows
                // 1 and 12.
                final String trackTitle = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                if (trackText != null) {
                    trackText.setText(trackTitle);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
            final TextView dateText = (TextView) findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (dateText != null) {
                    dateText.setText(date);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
            final TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null) {
                // A null description shows the no_description text.
                if (description != null) {
                    descriptionText.setText(description);
                } else {
                    descriptionText.setText(getString(R.string.no_description));
                }
            }
            final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            final View artistLine = findViewById(R.id.artist_line);
            final TextView artistText = (TextView) findViewById(R.id.artist_text);
            // The artist heading, divider line and text are shown or hidden together.
            if (artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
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

            // Refresh status and set buttons
            refreshStatus(current.getUri());

            // Restore the saved position and set the seek bar length to the item's length
            restoreProgress(current.getUri());
            // Duration is in seconds and the seek bar works in milliseconds. For example, 1800 s
            // gives a maximum of 1800000 and a total of 30:00. A duration of 0 leaves both
            // unchanged.
            if (current.getDuration() > 0) {
                setTotalTime(TimeFormatter.formatSeconds(current.getDuration()));
                final SeekBar sb = getSeekBar();
                if (sb != null) {
                    seekBar.setMax(current.getDuration() * 1000);
                }
            }

            updateGotoTrackItem();
            updateDownloadItems();

            // Update the control buttons
            if (audioService != null && isCurrentTrackPlaying()) {
                // When the player is on the shown track, the buttons, timer and status follow its
                // state the same way AudioServiceReceiver handles STATE_CHANGED.
                setPlayButtons(audioService.isPlaying());
                final PlayerState state = audioService.getState();
                if (state == PlayerState.Playing) {
                    updateProgress();
                    startTimer();
                    updateStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
                } else if (state == PlayerState.Paused) {
                    pauseTimer();
                    updateStatus(CacheState.PAUSED);
                } else if (state == PlayerState.Stopped) {
                    resetProgress();
                    startTimer();
                    updateStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
                } else if (state == PlayerState.Preparing) {
                    startTimer();
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && (audioCache == null || !audioCache.isCached(audioItem.getUri()))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }

            final String trackName = "Podcast (" + MenuHelper.getTitle(this, appId) + ")";
        }
    }

    void refreshStatus(String uri) {
        // Shows the cache's stored status for the URI. Does nothing while the cache is unbound.
        if (audioCache != null) {
            updateStatus(audioCache.getStatus(uri));
        }
    }

    void restoreProgress(String uri) {
        if (audioCache != null) {
            // Only positive saved positions are shown. A saved 0 leaves the seek bar and time text
            // as they are.
            final int progress = audioCache.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    final void setStatusText(String status) {
        // The view is found once and kept until onStop clears it.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            // The menu is invalidated only when visibility actually flips, which avoids a rebuild
            // on each state broadcast. The item is hidden when the playlist's current index is the
            // shown track.
            final boolean visible = gotoCurrentTrackItem.isVisible();
            final boolean newVisible = audioService != null && trackIndex != -1
                    && isPlayerOnPlaylist()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                invalidateOptionsMenu();
            }
        }
    }

    void updateDownloadItems() {
        // Uses the same rules as onPrepareOptionsMenu, but changes the items in place and rebuilds
        // the menu only if any visibility changed.
        boolean changed = false;
        // Without a cache or a playlist, every download item is hidden.
        if (audioCache == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            final String currentUri = getCurrentUri();

            // Check that URL can be downloaded
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean downloadable = item != null && item.isRemote() && !audioCache.isCached(currentUri);

            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean newVisible = downloadable && isDownloadable(currentUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                // Here cancel is shown only for DOWNLOADING, while onPrepareOptionsMenu also
                // counts QUEUED.
                final boolean newVisible = downloadable && audioCache != null && audioCache.getStatus(currentUri) == CacheState.DOWNLOADING;
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean newVisible = audioCache.isCached(currentUri);
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        if (changed) {
            // invalidateOptionsMenu leads to onPrepareOptionsMenu, which computes the download
            // items again.
            invalidateOptionsMenu();
        }
    }

    final SeekBar getSeekBar() {
        // Lazy lookup. It returns null when the layout has no seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    final boolean isCurrentFile(String uri) {
        // Null or empty never matches, so while no track is shown, and the current URI is
        // therefore empty, nothing matches.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    final void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    final void resetProgress() {
        // Resets both the bar and the time text to zero. The bar is only touched if the layout has
        // one.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final void updateProgress() {
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingTrack = true;
            int pos = 0;
            // Same test as isCurrentTrackPlaying. When it is false, the cache's stored progress is
            // shown instead of the player's position.
            playingTrack = playlist != null && playlist.containsUrl(audioService.getCurrentUrl()) && audioService.getTrackIndex() == trackIndex;

            if (audioService.isPrepared() && playingTrack) {
                // Get the current playlist position from the player
                seekBar.setMax(audioService.getDuration());
                pos = audioService.getPosition();
                // A position of 0 or less shows 0:00.
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                pos = audioService.getDuration();
                if (pos > 0) {
                    setTotalTime(TimeFormatter.formatMillis(pos));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // ProgressUpdateRunnable posts itself again every second while the player
                    // keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Read progress from the cache
                final AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCache != null && audioItem != null) {
                        pos = audioCache.getProgress(audioItem.getUri());
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                } else {
                    // Without a cache or an item, only the bar is reset and the time text is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }

            // The listener is attached only here. User drags therefore have no effect until
            // updateProgress has run with a bound player and an existing seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            setPlayButtons(audioService.isPlaying() && playingTrack);
        }
    }

    void setPlayButtons(boolean playing) {
        // Shows exactly one of play and pause. A tap on the panel does the opposite of the current
        // state: pause while playing, play otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    final void updateStatus(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Stopped and ready states show no status text
            if (status != CacheState.STOPPED && status != CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    CacheState resolveStatus(String uri, CacheState defaultStatus) {
        // Example: the cache reports DOWNLOADED, so DOWNLOADED is returned. The cache reports NONE
        // or is unbound, so the given default, such as PLAYING, is returned.
        CacheState status = audioCache != null ? audioCache.getStatus(uri) : CacheState.NONE;
        if (status == CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    final void pauseTimer() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    final void startTimer() {
        // Does nothing until currentTimeText has been found by setCurrentTime.
        if (progressTimer != null && currentTimeText != null) {
            progressTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One shared instance, so updateProgress and ProgressUpdateRunnable always post the same
     * runnable.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    private int getSeekPosition() {
        // The seek bar's position in milliseconds, or 0 without a seek bar. startPlayback uses it
        // as the SEEK_TO start position.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /*
     * Helpers of this screen whose names other families also use; nested here so that each
     * family's call sites reach its own class.
     */

    /**
     * Binds the cache service, loads this feed's cache file and shows the stored status and
     * progress of the shown track.
     */
    static final class AudioCacheServiceConnection implements ServiceConnection {
        final Podcast21087_Episode episode;

        AudioCacheServiceConnection(Podcast21087_Episode episode) {
            this.episode = episode;
        }

        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The cache file is loaded before any status or
            // progress of the shown track is read.
            episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
            episode.cacheServiceBound = true;
            episode.audioCache.loadCache(CACHE_FILENAME);
            if (episode.playlist != null) {
                final AudioItem current = episode.playlist.getItem(episode.trackIndex);
                if (current != null) {
                    final String uri = current.getUri();
                    episode.refreshStatus(uri);
                    // Saved progress is shown only when the player is not on this exact track;
                    // otherwise the player's position drives the display.
                    if (!episode.isCurrentTrackPlaying()) {
                        episode.restoreProgress(uri);
                    }
                }
                // The menu is recomputed only when a playlist exists, because the download items
                // depend on the shown item.
                episode.updateDownloadItems();
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            // After a disconnect the handle is null, so cache actions fall back to intents or do
            // nothing.
            episode.cacheServiceBound = false;
            episode.audioCache = null;
        }
    }

    /**
     * A drag of the seek bar seeks the player when it is on the shown track, and stores the
     * position as the track's progress.
     */
    static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast21087_Episode episode;

        SeekBarListener(Podcast21087_Episode episode) {
            this.episode = episode;
        }

        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls made from code arrive with fromUser false and are ignored.
            if (fromUser && episode.audioService != null) {
                if (episode.isCurrentTrackPlaying()) {
                    episode.audioService.seekTo(progress);
                }
                // The time text and stored progress change even when the player is elsewhere.
                // getSeekPosition then makes the dragged value the SEEK_TO of the next
                // startPlayback.
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
                if (episode.audioCache != null) {
                    episode.audioCache.setProgress(episode.getCurrentUri(), progress);
                }
            }
        }

        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Shows the player position while it is on the shown track, once a second while playing.
     */
    static final class ProgressUpdateRunnable implements Runnable {
        final Podcast21087_Episode episode;

        ProgressUpdateRunnable(Podcast21087_Episode episode) {
            this.episode = episode;
        }

        public final void run() {
            // The loop ends once onStop has dropped the seek bar or the service is unbound.
            if (episode.seekBar == null || episode.audioService == null)
                return;
            if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                // While the player is on another track, the loop keeps running without touching
                // this screen's bar.
                if (episode.isCurrentTrackPlaying()) {
                    final int position = episode.audioService.getPosition();
                    if (position > 0) {
                        episode.seekBar.setProgress(position);
                        episode.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTime("0:00");
                    }
                }
                // When paused, the bar is updated once and the runnable is not posted again.
                if (episode.audioService.isPlaying())
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
            }
        }
    }
}
