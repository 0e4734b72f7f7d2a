/*
 * Sets the episode's displayed cache state, then rebuilds the download menu.
 */
package com.mivorio.dev341420.app596037;

final class CacheStateUpdater implements Runnable {
	final Podcast21231_Episode$AudioCacheServiceReceiver receiver;

	CacheStateUpdater(Podcast21231_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
		// The order of checks is playing, then paused, then the cache service's status for the
		// current URI. If a playback service exists but is neither playing nor paused and there is
		// no cache service, the state is left unchanged.
		if (receiver.episode.audioService != null) {
			if (receiver.episode.audioService.isPlaying()) {
				Podcast21231_Episode.setCacheState(receiver.episode,
						CacheState.PLAYING);
			} else if (receiver.episode.audioService.isPaused()) {
				Podcast21231_Episode.setCacheState(receiver.episode,
						CacheState.PAUSED);
			} else if (receiver.episode.cacheService != null) {
				Podcast21231_Episode.setCacheState(receiver.episode,
						receiver.episode.cacheService
								.getStatus(receiver.episode.getCurrentUri()));
			}
		} else if (receiver.episode.cacheService != null) {
			Podcast21231_Episode.setCacheState(receiver.episode,
					receiver.episode.cacheService
							.getStatus(receiver.episode.getCurrentUri()));
		}
		receiver.episode.updateDownloadMenu();
	}
}
