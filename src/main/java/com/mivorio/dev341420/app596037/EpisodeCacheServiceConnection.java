/*
 * Links the episode screen to the audio cache service. It loads the cache file, then shows the
 * cached status of the episode's current track and refreshes the download menu. Progress is read
 * from the cache only when the playback service is not on this playlist and track.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection implements ServiceConnection {
	final Podcast21231_Episode episode;

	EpisodeCacheServiceConnection(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		episode.cacheService = ((AudioCacheService) ((ServiceBinder) service)
				.getService());
		// cacheBound is set before the null check, so it is true even if the binder returned no
		// service.
		episode.cacheBound = true;
		if (episode.cacheService != null) {
			String url;
			boolean samePlaylist;
			boolean sameItem;
			episode.cacheService.loadCache("Podcast21231_cache.dat");
			if (episode.playlist != null) {
				AudioItem current = episode.playlist
						.getItem(episode.currentTrackIndex);
				if (current != null) {
					url = current.getUri();
					episode.updateStatus(url);
					if (episode.audioService != null) {
						samePlaylist = episode.playlist
								.matches(episode.audioService
										.getPlaylist());
						sameItem = samePlaylist && episode.audioService
								.getTrackIndex() == episode.currentTrackIndex;
						// When the service is playing this exact track, the live position wins and
						// updateProgress is skipped.
						if (!samePlaylist || !sameItem) {
							episode.updateProgress(url);
						}
					} else {
						episode.updateProgress(url);
					}
				}
				episode.updateDownloadMenu();
			}
		}
	}

	public final void onServiceDisconnected(ComponentName className) {
		episode.cacheBound = false;
		episode.cacheService = null;
	}
}
