package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * A background pass of Podcast21226 over the playlist, started when the cache file is loaded. It
 * uncaches completed items whose file is gone, starts queued downloads and syncs statuses with the
 * player. It returns whether any entry changed.
 */
final class TrackInfoTask2 extends AsyncTask<Void, Void, Boolean> {
	final Podcast21226 podcast;

	TrackInfoTask2(Podcast21226 podcast) {
		this.podcast = podcast;
	}

	protected final Boolean doInBackground(Void... params) {
		boolean changed = false;
		// Without a playlist or a cache there is nothing to reconcile.
		if ((podcast.playlist == null) || (podcast.audioCache == null))
			return Boolean.FALSE;
		boolean storageReady = StorageChecker.isExternalStorageAvailable();
		boolean storageWritable = StorageChecker.isStorageWritable();
		boolean samePlaylist = podcast.isPlayingThisPlaylist();
		// When the player holds another playlist, no item counts as its current one.
		AudioItem current = samePlaylist ? podcast.audioService.getCurrentItem() : AudioItem.empty();
		int count = podcast.playlist.size();
		for (int i = 0; (i < count) && (!isCancelled()); i++) {
			AudioItem item = podcast.playlist.getItem(i);
			if (item == null) {
				continue;
			}
			String uri = item.getUri();
			boolean isCurrent = item.isSameAs(current);
			if (podcast.audioCache.contains(uri)) {
				CacheItem cacheItem = podcast.audioCache.getItem(uri);
				// A completed item stays cached only while its file is on mounted storage.
				if (cacheItem.isComplete() && !(storageReady && podcast.isFileCached(uri))) {
					podcast.audioCache.setCached(uri, false);
					changed = true;
				}
				CacheState state = cacheItem.getState();
				if (storageWritable && (state == CacheState.QUEUED)) {
					if (item.isRemote() && !item.getTrackType().isLiveStream()) {
						podcast.audioCache.startDownload(uri, false, false);
					}
				} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
					if (!isCurrent) {
						podcast.audioCache.setStatus(uri, CacheState.STOPPED);
						changed = true;
					}
				}
			}
			// The current item's status follows the player.
			if (samePlaylist && isCurrent) {
				if (podcast.audioService.isPlaying()) {
					podcast.audioCache.setStatus(uri, podcast.audioService.isStreaming()
							? CacheState.STREAMING : CacheState.PLAYING);
					changed = true;
				} else if (podcast.audioService.isPaused()) {
					podcast.audioCache.setStatus(uri, CacheState.PAUSED);
					changed = true;
				}
			}
		}
		return Boolean.valueOf(changed);
	}

	protected final void onPostExecute(Boolean changed) {
		// Results of a cancelled task are dropped. The list refreshes only when some entry changed.
		if (isCancelled()) {
			return;
		}
		if (changed.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
