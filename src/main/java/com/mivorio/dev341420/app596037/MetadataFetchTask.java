package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache states of the list screen's items in line with the files and the player. A
 * cached item whose file is gone is no longer cached, a queued download starts again, an item left
 * PLAYING or STREAMING that the player is not on is STOPPED, and the player's current item follows
 * the player. Returns whether a state changed; the list is redrawn only then, and only if the task
 * was not cancelled.
 */
final class MetadataFetchTask extends AsyncTask<Void, Void, Boolean> {
  final Podcast21086 podcast;

  MetadataFetchTask(Podcast21086 podcast) {
    this.podcast = podcast;
  }

  @Override
  protected final Boolean doInBackground(Void... params) {
    Playlist playlist = podcast.playlist;
    AudioCacheService cache = podcast.audioCacheService;
    AudioService service = podcast.audioService;
    if (playlist == null || cache == null) {
      return false;
    }
    boolean changed = false;
    boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
    boolean storageWritable = StorageChecker.isStorageWritable();
    boolean playingThisList = service != null && playlist.matches(service.getPlaylist());
    AudioItem currentItem = playingThisList ? service.getCurrentItem() : null;
    int count = playlist.size();
    for (int i = 0; i < count && !isCancelled(); i++) {
      AudioItem item = playlist.getItem(i);
      if (item == null) {
        continue;
      }
      String url = item.getUri();
      boolean isCurrent = item.isSameAs(currentItem);
      if (cache.contains(url)) {
        if (cache.getItem(url).isComplete()
          && !(storageAvailable && Podcast21086.isCachedFileAvailable(podcast, url))) {
          cache.setCached(url, false);
          changed = true;
        }
        CacheState state = cache.getStatus(url);
        if (state == CacheState.QUEUED) {
          if (storageWritable && item.isRemote() && !item.isStreamOnly()) {
            cache.startDownload(url, false, false);
          }
        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && !isCurrent) {
          cache.setStatus(url, CacheState.STOPPED);
          changed = true;
        }
      }
      if (isCurrent) {
        if (service.isPlaying()) {
          cache.setStatus(url, service.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
          changed = true;
        } else if (service.isPaused()) {
          cache.setStatus(url, CacheState.PAUSED);
          changed = true;
        }
      }
    }
    return changed;
  }

  @Override
  protected final void onPostExecute(Boolean changed) {
    if (!isCancelled() && changed) {
      BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
