/*
 * Activity that shows one episode of the playlist from Podcast21225_PlaylistManager and controls
 * its playback and offline caching. onStart binds AudioService and AudioCacheService and registers
 * the three broadcast receivers; onStop saves the cache, unbinds and unregisters. Outside that
 * window audioService and cacheService are null, so methods check them before use. currentTrack is
 * the shown index, and getCurrentUri derives the URI that every receiver compares broadcasts
 * against. Playback requests go to AudioService as intents through startService plus a bind. Cache
 * actions call cacheService directly when it is bound, and otherwise send the matching intent to
 * AudioCacheService.
 */
package com.mivorio.dev341420.app596037;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast21225_Episode extends SherlockActivity {
    /**
     * Gates the download entries in both the context menu and the options menu.
     */
    private static boolean cacheEnabled = true;
    /**
     * The cache file saved in onStop. The cache receiver's LOADED branch matches against the same
     * name.
     */
    private static final String CACHE_FILE = "Podcast21225_cache.dat";
    /**
     * Stays -1 until onCreate resolves it with getThemeId. A value of 0 or more selects the action
     * bar title from MenuHelper; otherwise the app name is used.
     */
    int appId = -1;
    /**
     * A value of -1 means no track is shown. showTrack sets it only after the playlist returns an
     * item, and onSaveInstanceState stores it under "Track".
     */
    int currentTrack = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of configuring its share
     * intent.
     */
    private boolean shareVisible = false;

    /**
     * The mode used by the context menu's plain Play entry (id 15). It is re-read from preferences
     * on every onStart.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so every use checks for
     * null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;

    /**
     * True from the bindService call on. onStop unbinds when either the flag or bound is set, and
     * onStart will not bind again while a bind is pending.
     */
    private boolean audioBinding;
    private boolean cacheBinding;

    /**
     * Non-null only between onStart and onStop. A null value tells onStart to create and register
     * a new receiver, which avoids registering twice.
     */
    private Podcast21225_Episode$AudioServiceReceiver audioReceiver;
    private Podcast21225_Episode$FileDownloaderReceiver downloaderReceiver;
    private Podcast21225_Episode$AudioCacheServiceReceiver cacheReceiver;

    /**
     * Shared listeners. setPlayPauseVisible swaps them onto the buttons layout so a tap on it does
     * the opposite of the current state.
     */
    private PlayClickListener2 playClickListener = new PlayClickListener2(this);
    private PauseClickListener2 pauseClickListener = new PauseClickListener2(this);

    /**
     * The same connection instances must be passed to both bindService and unbindService.
     */
    private ServiceConnection audioConnection = new AudioConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);

    /**
     * The playlist fetched from Podcast21225_PlaylistManager. It is null until onStart or
     * onNewIntent obtains one, and most methods do nothing without it.
     */
    Playlist playlist;

    /**
     * The ticker that startTicker and stopTicker drive. It is built with a TickerCallback for this
     * activity.
     */
    private ProgressTicker progressTicker = new ProgressTicker(new TickerCallback(this));
    /**
     * Cached view references. onStop clears seekBar and statusText so they are looked up again
     * after a restart.
     */
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    ProgressBar downloadProgress;

    /**
     * Null whenever the corresponding service is not bound. onStop clears both references.
     */
    AudioService audioService;
    boolean audioBound;
    AudioCacheService cacheService;
    boolean cacheBound;
    private View buttonsLayout;
    private static ThemeHelper resourceHelper = new ThemeHelper();

    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread.
     * The cache receiver posts its delayed status clear through it.
     */
    final Handler handler = new Handler();


    /**
     * One instance is reposted through seekBar.postDelayed every second while the player is
     * playing.
     */
    Runnable progressUpdater = new ProgressRunnable(this);

    /**
     * Looks the view up only on first use, or again after onStop has cleared it. The result may
     * still be null when the layout lacks the view.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cached status for the URI. For example, DOWNLOADED is returned as is, while
     * NONE, or no bound cache service, returns def.
     */
    final CacheState statusOrDefault(String uri, CacheState def) {
        CacheState state = CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(uri);
        }
        if (state == CacheState.NONE) {
            state = def;
        }
        return state;
    }

    /**
     * An invalid index returns before currentTrack changes, so the screen keeps showing the
     * previous track.
     */
    void showTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        currentTrack = index;

        String title = item.getTitle();
        String text = item.getDescription();
        String date = item.getDate();
        // A parseable date becomes a relative span such as minutes or days ago. An unparseable one
        // is shown as its raw string.
        if (date != null && date.length() > 0) {
            Date dt = DateParser.parse(date);
            Date now = new Date();
            if (dt != null) {
                date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        }
        else {
            date = "";
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null) {
            // The parameter is reused as the 1-based position: track 0 in a playlist of 5 passes 1
            // and 5 to x_of_y.
            index = currentTrack + 1;
            String trackText = getString(R.string.x_of_y, index, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            if (text != null) {
                textView.setText(text);
            }
            else {
                textView.setText(getString(R.string.no_description));
            }
        }

        // The artist heading, divider line and text are shown or hidden together, based on whether
        // the artist string is non-empty.
        String artistText = item.getArtist(); 
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);
        if (artistText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artistText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // First the stored cache status is shown, then any stored playback position is restored
        // onto the seek bar.
        updateCacheStatus(item.getUri());
        updateProgress(item.getUri());

        int duration = item.getDuration();
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(duration));
            if (getSeekBar() != null) {
                // The duration is in seconds while the seek bar works in milliseconds. A 90 s item
                // gives a maximum of 90000, matching the positions in POSITION_CHANGED.
                seekBar.setMax(duration * 1000);
            }
        }

        updateGotoMenu();
        updateMenuItems();
        // Applies the same per-state handling as the STATE_CHANGED receiver, but only when the
        // player holds this very track.
        if (audioService != null && isCurrentPlaying()) {
            setPlayPauseVisible(audioService.isPlaying());
            PlayerState state = audioService.getState();
            CacheState status;
            if (state == PlayerState.Playing) {
                updatePlaybackUi();
                stopTicker();
                status = statusOrDefault(getCurrentUri(), CacheState.PLAYING);
                showStatus(status);
            }
            else if (state == PlayerState.Paused) {
                startTicker();
                status = CacheState.PAUSED;
                showStatus(status);
            }
            else if (state == PlayerState.Stopped) {
                resetSeekBar();
                stopTicker();
                status = statusOrDefault(getCurrentUri(), CacheState.STOPPED);
                showStatus(status);
            }
            else if (state == PlayerState.Preparing) {
                stopTicker();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(currentTrack);
                    if (current != null && current.isRemote()) {
                        if (cacheService == null || !cacheService.isCached(current.getUri())) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        String adHeader = "Podcast (" + MenuHelper.getTitle(this, appId) + ")";
    }

    /**
     * startService keeps the service running independently of this binding. Binding happens only
     * once; when already bound, the UI is refreshed directly instead.
     */
    void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * Skips ids already present, so the same menu never gets a duplicate entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, textId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast21225);


        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            try {
                // parseColor throws IllegalArgumentException on a malformed color string. The
                // catch then leaves the layout's default color.
                statusTextView.setTextColor(android.graphics.Color.parseColor("#000000"));
            }
            catch (IllegalArgumentException ex) {
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // The play button, pause button and buttons layout are each registered for the context
        // menu, so a long press on any of them opens the audio menu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (appId == -1) {
            // Resolves the app id from a fixed component name, and only while it is still unset.
            appId = MenuHelper.getThemeId(this, "com.mivorio.dev341420.app596037.Podcast21225");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, resourceHelper.lookup(this, "gallery"));
            if (appId >= 0) {
                MenuHelper.setActionBarTitle(actionBar, MenuHelper.getTitle(this, appId));
            }
            else {
                MenuHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21225_background_image);
        }

        // After recreation, the saved track index is restored. showTrack runs here only if a
        // playlist already exists; otherwise onStart shows the track once the playlist has been
        // fetched.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21225_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }
        // Creation is reported to ActivityTracker, matching the onStart, onStop and other
        // lifecycle reports below.
        ActivityTracker.activityCreated(this);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Entries appear only while both the cache service and a playlist are present. A remote,
        // uncached item gets download and stream entries; otherwise only play, pause and stop are
        // offered.
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri())) {
                    if (cacheEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = getCurrentUri();
                    boolean streamable = false;
                    if (cacheService != null) {
                        CacheState state = cacheService.getStatus(uri);
                        // Stream is offered only when the cache status is none of these five
                        // states, so it is hidden while a download or playback is already under
                        // way.
                        streamable = state != CacheState.STREAMING
                            && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED
                            && state != CacheState.PLAYING
                            && state != CacheState.PAUSED;
                    }
                    if (streamable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentPlaying is false whenever audioService is null, so the short
                    // circuit keeps these calls away from a null service.
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                // Rewind is offered only when the bar shows a position above zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // cacheService is known to be non-null inside the outer check.
                if (cacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }


        /**
         * true means playback is running: the pause button is shown and a tap on the layout
         * pauses. false shows play and a tap starts playback.
         */
        void setPlayPauseVisible(boolean visible) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    final void updatePlaybackUi() {
        // The seek bar is looked up again on every call rather than taken from the field. Without
        // the view or a bound service, nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        boolean isCurrent = isCurrentPlaying();
        // A prepared player on the shown track drives the bar. Otherwise the position stored in
        // the cache is shown.
        if (audioService.isPrepared() && isCurrent) {
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            // A position of 0 or less shows 0:00 with an empty bar.
            if (pos > 0) {
                seekBar.setProgress(pos);
                String current = TimeFormatter.formatMillis(pos);
                setCurrentTime(current);
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int dur = audioService.getDuration();
            if (dur > 0) {
                String dur2 = TimeFormatter.formatMillis(dur);
                setTotalTime(dur2);
            }
            else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Starts the progress chain. Each ProgressRunnable run posts itself again while
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
       }
        else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(currentTrack);
            }
            if (cacheService != null && item != null) {
                // For example, a stored value of 125000 ms places the bar there and shows the
                // formatted time, even though the player is not on this track.
                int pos = cacheService.getProgress(item.getUri());
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    String current = TimeFormatter.formatMillis(pos);
                    setCurrentTime(current);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }
        // A new seek listener is attached on every refresh.
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        // The pause button is shown only when the service is playing this track.
        setPlayPauseVisible(audioService.isPlaying() && isCurrent);
    }

    final void startTicker() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    final void stopTicker() {
        // The ticker is stopped only after currentTimeText has been looked up. Before that, the
        // call does nothing.
        if (progressTicker != null && currentTimeText != null) {
            progressTicker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start is reported to ActivityTracker before the playlist, services and receivers are
        // set up.
        ActivityTracker.onStart(this);

        // The playlist is fetched only when missing, so a restart keeps the one already held.
        if (playlist == null) {
            playlist = Podcast21225_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast21225_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track shown before the stop is shown again. Otherwise the launch intent's
            // TRACK_INDEX is used, and -1 leaves the screen unchanged.
            if (currentTrack != -1) {
                showTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Re-read on every start, so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action carries
            // player type 2, the same type the receivers test for.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
            // The broadcasts must carry CATEGORY_DEFAULT or no category to match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast21225_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new Podcast21225_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast21225_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Returns early until audioService is set, so the seek bar is refreshed only when the
        // service is already available.
        updatePlaybackUi();
    }

    @Override
    public void onBackPressed() {

        ActivityTracker.onBackPressed(this);
        // finish() is called after ActivityTracker is told about the back press.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cacheService != null) {
            // When the cache service is not bound, saving is requested by intent instead, with the
            // same file name.
            cacheService.saveCache(CACHE_FILE);
        }
        else {
            Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", CACHE_FILE);
            startService(cacheIntent);
        }
        // Unbinds only when a bind was requested, because unbindService throws
        // IllegalArgumentException for a connection that was never bound.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        seekBar = null;
        statusText = null;

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // Releases the background image's drawables when the activity is destroyed.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shown index is saved under "Track", and onCreate reads it back.
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            // Dialog id 0 is built by DialogFactory. Any other id goes to the superclass.
            case 0:
            dlg = DialogFactory.createDialog(this);
            break;
            default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is configured only when sharing is enabled; otherwise it is removed from
        // the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    String shareSubject = getTitle().toString();
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem current = playlist.getItem(currentTrack);
                        if (current != null){
                            String desc = current.getTitle();
                            String author = current.getArtist();
                            String album = current.getAlbum();
                            String date = current.getDate();
                            boolean hasAuthor = (author != null && author.length() > 0);
                            boolean hasAlbum = (album != null && album.length() > 0);
                            boolean hasDate = (date != null && date.length() > 0);
                            // Extra details are bracketed after the title. Title T, author A and
                            // album B with a parseable date give "T (A, B, date)". With only a
                            // date, the result is "T (date)"; an unparseable date there leaves "T
                            // ()".
                            if (hasAuthor || hasAlbum || hasDate) {
                                desc += " (";
                                if (hasAuthor) {
                                    desc += author;
                                    if (hasAlbum) {
                                        desc += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date dt = DateParser.parse(date);
                                        if (dt != null) {
                                            desc += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasAlbum) {
                                    desc += album;
                                    if (hasDate) {
                                        Date dt = DateParser.parse(date);
                                        if (dt != null) {
                                            desc += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        desc += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                desc += ")";
                            }
                            // The item URI follows the description. With a playlist but no item,
                            // shareText stays "". With no playlist, the activity title is used.
                            shareText = desc + " " + current.getUri();
                        }
                    }
                    else {
                        shareText = shareSubject;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The common menu items are added after this screen's own items.
        MenuHelper.addCommonItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.containsUrl(audioService.getCurrentUrl());
                int index = playlist.getCurrentIndex();
                // "Goto" is shown only when the player's URL belongs to this playlist and its
                // current index is set and differs from the shown track.
                gotoTrackItem.setVisible(visible && index != -1 && index != currentTrack);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (cacheEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            // Cacheable means remote and not yet cached. Download and cancel both depend on it.
            boolean cacheable = (item != null && item.isRemote() && !cacheService.isCached(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(cacheable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // Here cancel is visible for both QUEUED and DOWNLOADING. updateMenuItems tests
                // DOWNLOADING only.
                cancelDownloadItem.setVisible(cacheable && isDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        }
        else {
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

    /**
     * Returns false while the cache service is unbound. Otherwise any status except QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows a download.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            downloadable = !(state == CacheState.QUEUED
                || state == CacheState.DOWNLOADING
                || state == CacheState.DOWNLOADED
                || state == CacheState.PLAYING);
        }
        return downloadable;
    }

    /**
     * True when the player's current URL is anywhere in this playlist, whichever track is shown.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = (playlist.containsUrl(audioService.getCurrentUrl()));
        }
        return playing;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isDownloading(String uri) {
        boolean downloading = false;
        if (cacheService != null) {
            CacheState state = cacheService.getStatus(uri);
            downloading = (state == CacheState.QUEUED
                || state == CacheState.DOWNLOADING);
        }
        return downloading;
    }

    final void pausePlayback() {
        if (isPlayingPlaylist()) {
            if (isCurrentPlaying()) {
                if (cacheService != null) {
                    // The cache is marked PAUSED before the PAUSE intent is sent, so the stored
                    // status matches what the player will report.
                    cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
                }
                Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    /**
     * Local, stream-only or direct-play items play at once. Other non-cacheable items do nothing. A
     * cached copy is played. An uncached item streams in STREAM mode, and otherwise starts a
     * download with the same arguments as the download-and-play menu entry.
     */
    void startPlayback(PlayMode mode) {
        if (playlist != null) {
            if (playlist.isValidIndex(currentTrack)) {
                if (audioService != null) {
                    // The bound service gets the playlist, player type 2 and autoplay before any
                    // PLAY intent reaches it.
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);
                    audioService.setAutoPlay(true);
                }

                AudioItem current = playlist.getItem(currentTrack);
                if (current != null) {
                    if (current.isLocal() || current.isAsset() || current.isStreamOnly()) {
                        Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
                        audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                        // Playback starts where the bar shows. That position is also stored as the
                        // item's progress.
                        int progress = getSeekProgress();
                        audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progress);
                        if (cacheService != null) {
                            cacheService.setProgress(current.getUri(), progress);
                        }
                        showStatus(CacheState.PLAYING);
                        startAudioService(audioIntent);
                    }
                    else if (current.isStreamOnly() || !current.isRemote()) {
                        return;
                    }
                    else {
                        if (cacheService != null) {
                            if (cacheService.isCached(current.getUri())) {
                                Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                                int progress = getSeekProgress();
                                playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progress);
                                cacheService.setProgress(current.getUri(), progress);
                                // A cached item that the service is still streaming for this track
                                // keeps the STREAMING label until the cached file plays.
                                if (audioService != null
                                    && isCurrentTrack(audioService.getCurrentItem().getUri())
                                    && audioService.isStreaming()) {
                                    showStatus(CacheState.STREAMING);
                                }
                                else {
                                    showStatus(CacheState.PLAYING);
                                }
                                startAudioService(playIntent);
                            }
                            else {
                                // Without a cached copy, STREAM mode plays from the network. Any
                                // other mode downloads first, if the cache status allows a
                                // download.
                                if (mode == PlayMode.STREAM) {
                                    Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
                                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                                    int progress = getSeekProgress();
                                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progress);
                                    cacheService.setProgress(current.getUri(), progress);
                                    if (audioService != null
                                        && isCurrentTrack(audioService.getCurrentItem().getUri())
                                        && audioService.isPlayingLocalFile()) {
                                        showStatus(CacheState.PLAYING);
                                    }
                                    else {
                                        showStatus(CacheState.STREAMING);
                                    }
                                    startAudioService(playIntent);
                                }
                                else if (isDownloadable(current.getUri())) {
                                    String uri = current.getUri();
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageChecker.isExternalStorageAvailable()) {
                                            // The current bar position is stored before the
                                            // download starts, so later playback can resume there.
                                            // A false result from startDownload shows a toast.
                                            cacheService.setProgress(current.getUri(), getSeekProgress());
                                            if (!cacheService.startDownload(uri, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the seek bar view is missing.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    boolean isCurrentPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            // Both conditions must hold: the player's URL is in this playlist and its track index
            // equals the shown track.
            isPlaying = (playlist.containsUrl(audioService.getCurrentUrl()) && audioService.getTrackIndex() == currentTrack);
        }
        return isPlaying;
    }

    final boolean isCurrentTrack(String uri) {
        // Null, empty or different URIs all give false.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        // The cases use the ids given to addMenuItem in onCreateContextMenu.
        switch (item.getItemId()) {
        case 14:
            startPlayback(PlayMode.STREAM);
            break;
        case 11:
            // With the cache service unbound, the same request goes out as a DOWNLOAD intent with
            // AUTOPLAY true.
            if (cacheService != null) {
                cacheService.startDownload(getCurrentUri(), false, true);
            }
            else {
                Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
                startService(cacheIntent);
            }
            break;
        case 12:
            if (cacheService != null) {
                cacheService.startDownload(getCurrentUri(), false, false);
            }
            else {
                Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                startService(cacheIntent);
            }
            break;
        case 13:
            if (cacheService != null) {
                // Cancelling is possible only while the cache service is bound; no intent fallback
                // exists for it.
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        case 15:
            startPlayback(playMode);
            break;
        case 16:
            if (isCurrentPlaying()) {
                pausePlayback();
            }
            break;
            case 17:
            // STOP is sent whenever the player holds any track of this playlist, not only the
            // shown one.
            if (isPlayingPlaylist()) {
                Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
            break;
        case 18:
            if (isPlayingPlaylist()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null){
                        // Resets the stored progress of the playlist's current item, which may
                        // not be the shown track.
                        cacheService.setProgress(current.getUri(), 0);
                    }
                }
                if (getSeekBar() != null) {
                    // The bar is reset only when the shown track is the one that was rewound.
                    if (isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;
        case 19:
            if (cacheService != null) {
                cacheService.deleteItem(getCurrentUri());
            }
            else {
                Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                startService(cacheIntent);
            }
            break;
        default:
            // Any id not handled here goes to the superclass.
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    final void setStatusText(String status) {
        // The status view is looked up lazily. Without it, the text is dropped.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    void showStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty status. Every other state shows its label.
            boolean status = !(state == CacheState.STOPPED || state == CacheState.READY);
            statusText.setText(status ? state.getLabel(this) : "");
        }
    }

    final void updateCacheStatus(String uri) {
        // Nothing is shown while the cache service is unbound.
        if (cacheService != null) {
            final CacheState state = cacheService.getStatus(uri);
            showStatus(state);
        }
    }

    /**
     * Returns "" with no playlist or no item at currentTrack.
     */
    final String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        String uri = item != null ? item.getUri() : "";
        return uri;
    }

    final void updateProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            // Only a positive stored progress is applied. A value of 0 leaves the bar where it
            // was.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String current = TimeFormatter.formatMillis(progress);
                    setCurrentTime(current);
                }
            }
        }
    }

    final void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean show = false;
            if (audioService != null && currentTrack != -1) {
                if (isPlayingPlaylist()) {
                    // The item is hidden when the player already sits on the shown track, and also
                    // while the service is unbound or no track is shown.
                    if (playlist != null && playlist.getCurrentIndex() == currentTrack) {
                        show = false;
                    }
                    else {
                        show = true;
                    }
                }
            }
            if (visible != show) {
                gotoTrackItem.setVisible(show);
                // The menu is rebuilt only on a real change, so frequent state broadcasts do not
                // keep invalidating it.
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // The playlist is replaced only when the manager returns one.
            Playlist bg = Podcast21225_PlaylistManager.getCurrentPlaylist();
            if (bg != null) {
                playlist = bg;
            }
            // A missing TRACK_INDEX leaves the shown track unchanged.
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
            if (isPlayingPlaylist()) {
                Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
            break;
        case R.id.download:
            if (cacheService != null) {
                cacheService.startDownload(getCurrentUri(), false, false);
            }
            else {
                Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                startService(cacheIntent);
            }
            break;
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                // Jumps to the player's current index, or shows a toast when the playlist has
                // none.
                int track = playlist.getCurrentIndex();
                if (track != -1) {
                    showTrack(track);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        case R.id.rewind:
            if (isPlayingPlaylist()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null){
                        cacheService.setProgress(current.getUri(), 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteItem(getCurrentUri());
            }
            else {
                Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
                startService(cacheIntent);
            }
            break;
        default:
            // MenuHelper gets the first chance at common items. The superclass handles whatever
            // remains.
            handled = MenuHelper.handleMenuItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }
        return handled;
    }

    private void setTotalTime(String total) {
        // Looks the view up once and drops the text if the view is missing.
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(total);
        }
    }

    final void updateMenuItems() {
        // Collects whether any visibility changed, so the menu is invalidated at most once per
        // call.
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean cacheable = (item != null && item.isRemote() && !cacheService.isCached(uri));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = cacheable && isDownloadable(uri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, a QUEUED download does not show cancel here.
                boolean newVisible = cacheable && (cacheService != null && cacheService.getStatus(uri) == CacheState.DOWNLOADING);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = cacheService.isCached(getCurrentUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist, all three cache items are hidden.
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
        }
        if (changed) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String current) {
        // Looks the view up once. The lookup also enables stopTicker, which needs this field.
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(current);
        }
    }

    final void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // The bar and the time text reset together, and the time text is reset even when the
            // bar view is missing.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Other families build a ProgressRunnable of their own, so it is nested here. While the player
     * plays or is paused on the shown track, the seek bar and time follow its position; it runs
     * again a second later while playing.
     */
    static final class ProgressRunnable implements Runnable {
        /**
         * The activity whose seek bar, service and progressUpdater each run reads.
         */
        final Podcast21225_Episode episode;

        ProgressRunnable(Podcast21225_Episode episode) {
            this.episode = episode;
        }

        public final void run() {
            // Ends the chain once onStop has cleared the seek bar or the service.
            if (episode.seekBar == null || episode.audioService == null) {
                return;
            }
            if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
                // When paused, or while another track plays, this run does not move the bar for
                // the shown track.
                if (episode.isCurrentPlaying()) {
                    int pos = episode.audioService.getPosition();
                    if (pos > 0) {
                        episode.seekBar.setProgress(pos);
                        episode.setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else {
                        episode.seekBar.setProgress(0);
                        episode.setCurrentTime("0:00");
                    }
                }
                // Only playback reschedules the run. Pausing ends the chain until updatePlaybackUi
                // posts it again.
                if (episode.audioService.isPlaying()) {
                    episode.seekBar.postDelayed(episode.progressUpdater, 1000);
                }
            }
        }
    }
}
