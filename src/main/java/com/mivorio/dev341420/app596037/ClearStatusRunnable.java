package com.mivorio.dev341420.app596037;

/**
 * Posted 4.5 s after a DELETED broadcast: replaces the "deleted" status of Podcast21087_Episode.
 */
final class ClearStatusRunnable implements Runnable {
	final Podcast21087_Episode$AudioCacheServiceReceiver receiver;

	ClearStatusRunnable(Podcast21087_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
		final Podcast21087_Episode episode = receiver.activity;
		// Player state takes precedence; otherwise the cache status of the shown uri is used.
		if (episode.audioService != null && episode.audioService.isPlaying()) {
			episode.updateStatus(CacheState.PLAYING);
		} else if (episode.audioService != null && episode.audioService.isPaused()) {
			episode.updateStatus(CacheState.PAUSED);
		} else if (episode.audioCache != null) {
			episode.updateStatus(episode.audioCache.getStatus(episode.getCurrentUri()));
		}
		episode.updateDownloadItems();
	}
}
