/*
 * Plays the same role as CacheConnection2, but for Podcast21235 and its own cache file. On connect
 * it stores the service and loads the cache. It enables autoplay when the playback service holds
 * the activity's playlist, then hands the cache to the list adapter and refreshes the list. On
 * disconnect it clears audioCacheBound, resets cache state and detaches the adapter.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Podcast21235 podcast;

	CacheServiceConnection(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		podcast.audioCacheService = ((AudioCacheService) binder.getService());
		podcast.audioCacheBound = true;
		// Each activity loads a separate cache file, so the two screens keep separate cache data.
		podcast.audioCacheService
				.loadCache("Podcast21235_cache.dat");
		Podcast21235.getCurrentIndex();
		if ((podcast.audioService != null) && (podcast.playlist != null)
				&& (podcast.playlist.matches(podcast.audioService
						.getPlaylist())))
			podcast.audioService.setAutoPlay(true);
		PodcastListAdapter adapter = (PodcastListAdapter) podcast
				.getListAdapter();
		if (adapter != null) {
			adapter.setAdapterSource(podcast.audioCacheService);
		}
		Podcast21235.refreshAdapter(podcast);
	}

	public final void onServiceDisconnected(ComponentName className) {
		podcast.audioCacheBound = false;
		Podcast21235.resetCacheState(podcast);
		Podcast21235.getCurrentIndex();
		PodcastListAdapter adapter = (PodcastListAdapter) podcast
				.getListAdapter();
		if (adapter != null) {
			adapter.setAdapterSource(null);
		}
	}
}
