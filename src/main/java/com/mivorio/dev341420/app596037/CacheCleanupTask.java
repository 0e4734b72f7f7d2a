/*
 * Runs on a background thread and brings the audio cache into line with Podcast21231's playlist
 * and its playback service. A complete cache entry is marked uncached when storage is unavailable
 * or the file is no longer downloaded. When storage is writable, queued remote tracks that are not
 * live streams start downloading. Playing or streaming statuses are then stopped or set to match
 * the service. The result is a Boolean that says whether any entry changed, and onPostExecute
 * refreshes the list adapter only when it is true.
 */
package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask extends AsyncTask {
	final Podcast21231 podcast;

	public CacheCleanupTask(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		// Without a playlist or a cache there is nothing to reconcile, so the task reports no
		// change.
		if ((podcast.playlist == null) || (podcast.audioCache == null))
			return new Boolean(false);
		boolean storageReady = StorageChecker.isExternalStorageAvailable();
		boolean storageWritable = StorageChecker.isStorageWritable();
		if (podcast.audioService != null) {
			// The service's current item counts only when the service holds this same playlist;
			// otherwise an empty item is used for the comparison.
			boolean samePlaylist = podcast.playlist
					.matches(podcast.audioService.getPlaylist());
			AudioItem current = samePlaylist ? podcast.audioService
					.getCurrentItem() : AudioItem.empty();
			int count = podcast.playlist.size();
			// The loop also checks isCancelled, so a cancelled task stops partway through instead
			// of walking the whole playlist.
			for (int i = 0; (i < count) && (!isCancelled()); i++) {
				AudioItem item = podcast.playlist.getItem(i);
				if (item == null) {
					continue;
				}
				String id = item.getUri();
				boolean isCurrent = item.isSameAs(current);
				if (podcast.audioCache.contains(id)) {
					CacheItem cacheItem = podcast.audioCache.getItem(id);
					if (cacheItem.isComplete()) {
						// A complete entry stays cached only if storage is available and the file
						// is still downloaded for this id.
						boolean keepCached = (storageReady)
								&& (Podcast21231.isDownloaded(podcast, id));
						if (!keepCached) {
							podcast.audioCache.setCached(id, false);
							changed = true;
						}
					}
					CacheState state = cacheItem.getState();
					if (storageWritable && (state == CacheState.QUEUED)) {
						if ((item.isRemote())
								&& (!item.getTrackType().isLiveStream())) {
							podcast.audioCache.startDownload(id, false, false);
						}
					} else if ((state == CacheState.PLAYING)
							|| (state == CacheState.STREAMING)) {
						// A playing or streaming status left on any track other than the service's
						// current one is reset to STOPPED.
						if ((!samePlaylist) || (!isCurrent)) {
							podcast.audioCache.setStatus(id,
									CacheState.STOPPED);
							changed = true;
						}
					}
				}
				// This runs even when the id is not in the cache, so the current track always gets
				// STREAMING, PLAYING or PAUSED from the service's live state.
				if ((samePlaylist) && (isCurrent)) {
					if (podcast.audioService.isPlaying()) {
						if (podcast.audioService.isStreaming()) {
							podcast.audioCache.setStatus(id,
									CacheState.STREAMING);
							changed = true;
						} else {
							podcast.audioCache
									.setStatus(id, CacheState.PLAYING);
							changed = true;
						}
					} else if (podcast.audioService.isPaused()) {
						podcast.audioCache.setStatus(id, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		} else {
			// Without a playback service, only the downloaded-file check runs and no status is
			// touched.
			int count = podcast.playlist.size();
			for (int i = 0; (i < count) && (!isCancelled()); i++) {
				AudioItem item = podcast.playlist.getItem(i);
				if (item == null) {
					continue;
				}
				String id = item.getUri();
				if (podcast.audioCache.contains(id)) {
					CacheItem cacheItem = podcast.audioCache.getItem(id);
					if (cacheItem.isComplete()) {
						boolean keepCached = (storageReady)
								&& (Podcast21231.isDownloaded(podcast, id));
						if (!keepCached) {
							podcast.audioCache.setCached(id, false);
							changed = true;
						}
					}
				}
			}
		}
		return new Boolean(changed);
	}

	protected final void onCancelled() {
	}

	protected final void onPostExecute(Object changed) {
		// A cancelled task leaves the list as it is.
		if (isCancelled()) {
			return;
		}
		boolean changedState = ((Boolean) changed).booleanValue();
		if (changedState) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
