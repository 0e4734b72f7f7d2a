package com.mivorio.dev341420.app596037;

/**
 * Replaces the "deleted" status of Podcast21226_Episode, some seconds after it was shown, by the
 * player's or the cache's state of the shown track.
 */
final class StatusClearRunnable implements Runnable {
	final Podcast21226_Episode$AudioCacheServiceReceiver receiver;

	StatusClearRunnable(Podcast21226_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
		Podcast21226_Episode episode = receiver.episode;
		// Player state takes precedence; otherwise the cache service's status is shown.
		if (episode.audioService != null && episode.audioService.isPlaying()) {
			episode.setPlaybackStatus(CacheState.PLAYING);
		} else if (episode.audioService != null && episode.audioService.isPaused()) {
			episode.setPlaybackStatus(CacheState.PAUSED);
		} else if (episode.audioCache != null) {
			episode.setPlaybackStatus(episode.audioCache.getStatus(episode.getCurrentUri()));
		}
		episode.updateMenuItems();
	}
}
