package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Podcast21225's cache receiver starts this task once the screen's cache file has loaded (despite
 * its name it is the family's cache reconcile pass, like CacheSyncTask and CacheCleanupTask). It
 * brings the cache entries of the playlist in line with the files and the player: a cached flag
 * without its file is cleared, queued downloads are restarted, a PLAYING or STREAMING state the
 * player no longer has becomes STOPPED, and the player's current item gets its state. Returns true
 * when any entry changed; the list is then redrawn, unless the task was cancelled.
 */
final class TrackInfoFetchTask extends AsyncTask<Void, Void, Boolean> {

    final Podcast21225 activity;

    TrackInfoFetchTask(Podcast21225 activity) {
        super();
        this.activity = activity;
    }

    protected final Boolean doInBackground(Void... params) {
        Playlist playlist = activity.playlist;
        AudioCacheService cache = activity.audioCacheService;
        AudioService service = activity.audioService;
        if (playlist == null || cache == null) {
            return Boolean.FALSE;
        }
        boolean changed = false;
        boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
        boolean storageWritable = StorageChecker.isStorageWritable();
        boolean playingThisList = service != null && playlist.matches(service.getPlaylist());
        int count = playlist.size();
        for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item == null) {
                continue;
            }
            String uri = item.getUri();
            boolean isCurrent = playingThisList && item.isSameAs(service.getCurrentItem());
            if (cache.contains(uri)) {
                CacheItem cacheItem = cache.getItem(uri);
                if (cacheItem.isComplete() && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                    cache.setCached(uri, false);
                    changed = true;
                }
                CacheState state = cacheItem.getState();
                if (state == CacheState.QUEUED) {
                    if (storageWritable && item.isRemote() && !item.isStreamOnly()) {
                        cache.startDownload(uri, false, false);
                    }
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !isCurrent) {
                    cache.setStatus(uri, CacheState.STOPPED);
                    changed = true;
                }
            }
            if (isCurrent) {
                if (service.isPlaying()) {
                    cache.setStatus(uri, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else if (service.isPaused()) {
                    cache.setStatus(uri, CacheState.PAUSED);
                    changed = true;
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    protected final void onPostExecute(Boolean changed) {
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
