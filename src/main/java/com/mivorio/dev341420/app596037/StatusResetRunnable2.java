package com.mivorio.dev341420.app596037;

/**
 * Posted 4.5 s after a DELETED broadcast, it replaces the "deleted" status of Podcast21235_Episode
 * with the current one.
 */
final class StatusResetRunnable2 implements Runnable {
	final Podcast21235_Episode$AudioCacheServiceReceiver receiver;

	StatusResetRunnable2(Podcast21235_Episode$AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
		final Podcast21235_Episode episode = receiver.episode;
		// Player state takes precedence; otherwise the cache status of the shown url is used.
		if (episode.audioService != null && episode.audioService.isPlaying()) {
			Podcast21235_Episode.displayStatus(episode, CacheState.PLAYING);
		} else if (episode.audioService != null && episode.audioService.isPaused()) {
			Podcast21235_Episode.displayStatus(episode, CacheState.PAUSED);
		} else if (episode.audioCache != null) {
			episode.refreshStatus(episode.getCurrentItemUrl());
		}
		episode.updateMenuItems();
	}
}
