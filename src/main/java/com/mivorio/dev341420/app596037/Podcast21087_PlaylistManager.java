/*
 * Handles load, expand and save requests for playlists one after another on the IntentService
 * worker thread, reporting each result as a broadcast. LOAD reads a file through PlaylistStore and
 * keeps it only if it is young enough. EXPAND copies the current playlist's details into a
 * PlaylistExpander, adds tracks from string-array resources and may save the result. SAVE writes
 * whatever currentPlaylist holds. The static currentPlaylist carries data between requests, each
 * request records its status in private preferences for the static is* helpers, and CANCEL takes
 * effect in onStartCommand before the queue is reached.
 */
package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21087_PlaylistManager extends IntentService {

    /**
     * 86,400,000 ms, computed in int without overflow. This is the age limit for LOAD when
     * EXTRA_MAX_AGE_MILLISECS is absent.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    /**
     * Preferences file holding just PREFS_KEY_STATUS, which is written by setStatus and read by
     * readStatus.
     */
    public static final String PREFS_NAME = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.action.CANCEL";

    /**
     * The worker thread assigns these fields and the main thread reads them in onStartCommand and
     * onDestroy, which is why they are volatile. They keep pointing at the last task after it
     * ends.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only onStartCommand sets this, and nothing resets it, so later LOAD and EXPAND requests
     * handled by this instance end in their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Kept static so it survives service instances and can be reached through the accessors. LOAD
     * and EXPAND write it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * If the key is absent the result is UNKNOWN. setStatus stores status.name() under this key,
     * and valueOf turns that name back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String strValue = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(strValue);
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads from preferences, not from the field, so the answer reflects the last status the
     * worker persisted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Yields a playlist only when the file loaded and is within the age limit. Otherwise it yields
     * null with STALE, NOT_FOUND or ERROR_LOADING, or with status untouched if the store was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // Taken before loading, so read time is not part of the age. Example: with a
                // 3,600,000 ms limit, a file stamped 7,200,000 ms earlier has age 7,200,000,
                // exceeds the limit, and becomes STALE.
                long mTimeBefore = System.currentTimeMillis();
                store.load(this, filename);
                // When the store is cancelled, no status is set here. The status stays LOADING
                // until onHandleIntent writes CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long mTimeInFile = store.timestamp;
                    long age = mTimeBefore - mTimeInFile;
                    // A limit of 0 or below accepts any age. A timestamp later than the clock
                    // gives a negative age and is treated as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no
        // store is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // EXPAND calls this with status EXPANDED, so SAVING is written here. onDestroy reads
            // SAVING to avoid cancelling the store mid-save.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is written before broadcasting, so receivers reading the status get
                    // the final value.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set before anything else because broadcastError sends it. commit() writes
     * synchronously, so the persisted status is current before a following broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is taken from the field, so the caller sets it first. Broadcasts carry
     * CATEGORY_DEFAULT, so matching receiver filters must include that category.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    public Podcast21087_PlaylistManager() {
        // Names the IntentService worker thread.
        super("Podcast21087_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Skips cancelling a store whose save is in progress, while any pending or running load or
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override  // Called on a worker thread.
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work, so isLoadingOrExpanding stays true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Afterwards the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING after a cancelled store.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked only once loading returns, so a CANCEL during the read drops the
                    // result even when the load succeeded.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isExpanding, isLoadingOrExpanding and isSavingOrExpanding all
                // report true during the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once, so the expansion uses one playlist even if setCurrentPlaylist
                // changes the static meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept aside so the error broadcasts can still name the playlist when no
                    // expanded playlist is produced.
                    String playlistId = current.getId();
                    // Callers must pass all four array resource IDs. An absent extra becomes 0,
                    // which names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only "" disables the save. Example: with EXTRA_SAVE_AFTER_EXPANDING true and
                    // no filename extra, filename is null, the save is still attempted, and it
                    // ends as ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : saveRequested;
                    // A cancel seen here reports CANCELLED_EXPANDING and builds nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, so the
                            // result keeps that id.
                            expander = new PlaylistExpander(current.getId(), current.getTitle());
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The current link, description, image URL and publication date
                                // are copied over. addResourceTracks adds tracks from the four
                                // parallel arrays, and build() yields the expanded playlist.
                                playlist = expander.setLink(current.getLink())
                                        .setDescription(current.getDescription())
                                        .setImageUrl(current.getImageUrl())
                                        .setPubDate(current.getPubDate())
                                        .addResourceTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // This test must come first so that a cancel already reported above is not
                    // reported again, and does not fall through to ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancel was already reported before expanding.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE stores the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save then sends its own SAVED or ERROR broadcast, and the status
                        // moves on from EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when nothing was built and no cancel applied, for example when
                        // getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The playlist comes from the static, so a LOAD, an EXPAND or setCurrentPlaylist
                // must come first. Without one, the save fails with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't need to do anything
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Acted on at once on the main thread, because the worker reaches queued intents only
            // after the current one finishes. The intent is still queued below, where
            // onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancels whatever store and expander the fields hold, even ones whose task has
                // already ended.
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests that the service stop, after which onDestroy cancels any task still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
