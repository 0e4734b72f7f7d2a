/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. LOAD reads a file through PlaylistStore and accepts it
 * only within an age limit. EXPAND builds a new playlist from the current one plus tracks from
 * string-array resources, and can then save it. SAVE writes the current playlist. The static
 * currentPlaylist passes data between these steps, and each step persists its status to private
 * preferences that the static is* helpers read back; CANCEL is acted on in onStartCommand rather
 * than in the queue.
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

public class Podcast21086_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in the int arithmetic on the right before it
     * widens to long. LOAD uses it when the intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    /**
     * Private preferences file whose only key here is PREFS_KEY_STATUS, so other components can
     * see the worker's progress through readStatus.
     */
    public static final String PREFS_NAME = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.action.CANCEL";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. Each field keeps the most recent task even after that task has finished.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD and EXPAND requests
     * handled by this instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance and can be shared through the accessors below.
     * LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. In this class the key only receives
     * status.name() from setStatus, so valueOf maps it back to the same constant.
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
     * These helpers read the persisted value rather than the field, so callers outside the service
     * see the worker's last setStatus.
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
     * Returns the playlist only when the file loaded and is fresh enough. Otherwise it returns
     * null, with status set to STALE, NOT_FOUND or ERROR_LOADING. Status stays unchanged if the
     * store was cancelled, and becomes ERROR_LOADING if it failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The clock is read before load, so the age does not include reading time.
                // Example: with the default 86,400,000 ms limit, a file stamped 3,600,000 ms
                // before that moment has age 3,600,000 and is FRESH.
                long mTimeBefore = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled store leaves the status at LOADING here, and onHandleIntent then
                // reports CANCELLED_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long mTimeInFile = store.timestamp;
                    long age = mTimeBefore - mTimeInFile;
                    // A limit of 0 or less turns the age check off. A negative age, meaning the
                    // file's timestamp is later than the clock, counts as STALE.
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
        // Null and empty filenames are rejected before a store is created. The error broadcast
        // carries ERROR_SAVING and the filename, if one was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again because EXPAND reaches here while its status is EXPANDED.
            // onDestroy checks for SAVING and then leaves the store running.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is persisted before the broadcast, so a receiver that calls readStatus
                    // already sees it.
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
     * The field is updated first because broadcastError reads it. commit() then writes
     * synchronously, so the stored value is in place before any broadcast that follows.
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
     * Sends the status field, so callers set the error status first. Every broadcast here adds
     * CATEGORY_DEFAULT, so a receiver's filter must list that category to match.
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

    public Podcast21086_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast21086_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store in the SAVING state is left alone so that a save under way is not cut short.
        // Pending or running loads and expansions are cancelled.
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
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or it is
                    // still LOADING if the store was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check runs after loading, so a CANCEL that arrives mid-load
                    // discards even a playlist that was read successfully.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before the broadcast, so a receiver that
                                // calls getCurrentPlaylist gets the loaded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                            // tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // While the status is EXPANDING, both isLoadingOrExpanding and isSavingOrExpanding
                // report true until a final status is written.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static is read once, so the whole expansion works from one snapshot even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured before expansion, so the error broadcasts below can name the
                    // playlist even when nothing is built.
                    String playlistId = current.getId();
                    // All four array resource IDs must be supplied. A missing extra reads as 0,
                    // which is not a valid resource ID.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only an empty filename turns the save off here. Example: a save requested
                    // with no filename extra keeps saveAfterExpanding true, and savePlaylist then
                    // reports ERROR_SAVING for the null name.
                    boolean saveAfterExpanding = "".equals(filename) ? false : saveRequested;
                    // A CANCEL received before this point skips building and reports
                    // CANCELLED_EXPANDING at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the current playlist's id and title.
                            expander = new PlaylistExpander(current.getId(), current.getTitle());
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The chain copies the link, description, image URL and
                                // publication date from the current playlist. addResourceTracks
                                // then adds tracks from the four parallel arrays, and build()
                                // returns the new playlist.
                                playlist = expander.setLink(current.getLink())
                                        .setDescription(current.getDescription())
                                        .setImageUrl(current.getImageUrl())
                                        .setPubDate(current.getPubDate())
                                        .addResourceTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // The status test prevents a second cancel report after the early branch
                    // above. The last branch also stays silent in that case, because cancelled is
                    // true.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save sends its own SAVED or ERROR broadcast after EXPANDED, and
                        // moves the status on from EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // Reached when no playlist was built, for example when getResources()
                        // returned null, and no cancel was requested.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE works on the static playlist, so it needs a prior LOAD, EXPAND or
                // setCurrentPlaylist. A null playlist ends as ERROR_SAVING.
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
            // CANCEL is handled here on the main thread because the worker would only reach it
            // after the running intent ends. The intent is still queued below, and onHandleIntent
            // ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancels whichever store or expander the fields hold, which may belong to a task
                // that has already finished.
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy cancelling any
                // pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
