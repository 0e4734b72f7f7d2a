/*
 * Turns audio cache service broadcasts into updates on the Podcast21230 list screen, which creates
 * and registers this receiver in onStart and unregisters it in onStop. The intent action picks the
 * branch. Status changes and a loaded cache file redraw the list. Finished or already-cached
 * downloads can start playback, and deletions and errors show a toast. Each branch reads, and for
 * the sync task writes, the activity's package-private fields directly.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast21230$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose adapter, playlist, services and sync task the branches use; no branch
     * checks it for null, so the constructor must be given a live activity.
     */
    final Podcast21230 activity;

    public Podcast21230$AudioCacheServiceReceiver(Podcast21230 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromURI =
                intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            // A missing or empty URI can't be matched to a playlist entry, so the broadcast is
            // dropped.
            if (fromURI != null && fromURI.length() > 0) {
                int trackIndex = -1;

                if (this.activity.playlist != null)
                    trackIndex = this.activity.playlist.indexOfUri(fromURI);

                // -1 covers both a missing playlist and a URI the playlist does not contain. Only
                // a track of this screen's own playlist goes on to the autoplay check.
                if (trackIndex != -1) {
                    // Playback starts only for broadcasts carrying AUTOPLAY true. A bound service
                    // is first given this playlist and auto-play. The PLAY intent also carries the
                    // track index and player type 2, so a service reached only through the intent
                    // still gets them.
                    if (intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false)) {
                        if (this.activity.audioService != null) {
                            this.activity.audioService.setPlaylist(this.activity.playlist);
                            this.activity.audioService.setPlayerType(2);
                            this.activity.audioService.setAutoPlay(true);
                        }
                        Intent autoplayIntent =
                            new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.activity, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
                            2);
                        this.activity.startService(autoplayIntent);
                        // Binding afterwards lets the activity get the service object;
                        // startPlayerService returns at once if a connection exists or is pending.
                        this.activity.startPlayerService();
                    }

                }
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
            String fromURI =
                intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (fromURI != null && fromURI.length() > 0 &&
                this.activity.playlist != null) {
                int trackIndex =
                    this.activity.playlist.indexOfUri(fromURI);
                // The toast appears only when the deleted file belongs to a track of the current
                // playlist.
                if (trackIndex != -1)
                    Toast.makeText(this.activity,
                        R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
            String loadedFilename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
            // Only the cache file that CacheServiceConnection asks the service to load leads to a
            // new sync task and a redraw.
            if (loadedFilename != null && loadedFilename.equals("Podcast21230_cache.dat")) {
                // A running task is cancelled before the shared field is replaced, so the field
                // always refers to the newest task, as startCacheSync also does.
                if (this.activity.cacheSyncTask != null)
                    this.activity.cacheSyncTask.cancel(true);
                this.activity.cacheSyncTask = new TrackInfoAsyncTask(this.activity);
                if (this.activity.cacheSyncTask != null)
                    this.activity.cacheSyncTask.execute(new Void[0]);
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {

        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
            // Empty or missing messages produce no toast.
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(this.activity,
                    errorMessage,
                    Toast.LENGTH_LONG).show();
            }
        }
    }
}
