/*
 * Links Podcast21231 to the audio cache service. On connect it stores the service, loads the cache
 * file and turns on autoplay if the playback service holds the same playlist. It then points the
 * list adapter at the cache and refreshes it. On disconnect it clears the bound flag, resets cache
 * state and detaches the adapter.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection2 implements ServiceConnection {
	final Podcast21231 podcast;

	CacheConnection2(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		podcast.audioCache = ((AudioCacheService) ((ServiceBinder) service)
				.getService());
		podcast.cacheServiceBound = true;
		// The cache must be loaded before the adapter is given this service as its source.
		podcast.audioCache.loadCache("Podcast21231_cache.dat");
		Podcast21231.refreshState();
		if ((podcast.audioService != null)
				&& (podcast.playlist != null)
				&& (podcast.playlist.matches(podcast.audioService.getPlaylist())))
			podcast.audioService.setAutoPlay(true);
		PodcastListAdapter adapter = (PodcastListAdapter) podcast
				.getListAdapter();
		if (adapter != null)
			adapter.setAdapterSource(podcast.audioCache);
		Podcast21231.refreshAdapter(podcast);
	}

	public final void onServiceDisconnected(ComponentName className) {
		podcast.cacheServiceBound = false;
		Podcast21231.resetCacheState(podcast);
		Podcast21231.refreshState();
		PodcastListAdapter adapter = (PodcastListAdapter) podcast
				.getListAdapter();
		if (adapter != null)
			adapter.setAdapterSource(null);
	}
}
