package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Started when the cache file Podcast21230_cache.dat has loaded: brings the cache entries of the
 * list's items in line with the player and the storage, and restarts queued downloads. The list is
 * redrawn only when an entry changed and the task was not cancelled.
 */
final class TrackInfoAsyncTask extends AsyncTask<Void, Void, Boolean> {

    final Podcast21230 podcast;

    TrackInfoAsyncTask(Podcast21230 podcast21230) {
        super();
        podcast = podcast21230;
    }

    protected final Boolean doInBackground(Void... params) {
        Playlist playlist = podcast.playlist;
        AudioCacheService cacheService = podcast.cacheService;
        AudioService audioService = podcast.audioService;
        // Without a playlist or a cache service nothing is checked.
        if (playlist == null || cacheService == null)
            return Boolean.FALSE;
        boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
        boolean storageWritable = StorageChecker.isStorageWritable();
        boolean playingThisList = audioService != null && playlist.matches(audioService.getPlaylist());
        AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : null;
        boolean changed = false;
        for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
            AudioItem audioItem = playlist.getItem(i);
            String uri = audioItem.getUri();
            boolean isCurrent = audioItem.isSameAs(currentItem);
            if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                // A file flagged as downloaded must still be there.
                if (cacheItem.isComplete() && !(storageAvailable && podcast.hasCachedFile(uri))) {
                    cacheService.setCached(uri, false);
                    changed = true;
                }
                CacheState state = cacheItem.getState();
                if (storageWritable && state == CacheState.QUEUED) {
                    if (audioItem.isRemote())
                        cacheService.startDownload(uri, false, false);
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !isCurrent) {
                    cacheService.setStatus(uri, CacheState.STOPPED);
                    changed = true;
                }
            }
            // The current item's state follows the player; a stopped player leaves it as it is.
            if (playingThisList && isCurrent) {
                if (audioService.isPlaying()) {
                    cacheService.setStatus(uri, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                    changed = true;
                } else if (audioService.isPaused()) {
                    cacheService.setStatus(uri, CacheState.PAUSED);
                    changed = true;
                }
            }
        }
        return Boolean.valueOf(changed);
    }

    protected final void onPostExecute(Boolean changed) {
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
