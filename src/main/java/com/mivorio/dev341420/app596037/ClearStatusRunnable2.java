package com.mivorio.dev341420.app596037;

/**
 * Posted by Podcast21225_Episode's cache receiver 4.5 s after a DELETED broadcast. Replaces the
 * "deleted" text with the current status: the player's playing or paused state wins, otherwise the
 * cache status of the shown track. The download menu items are refreshed in every case.
 */
final class ClearStatusRunnable2 implements Runnable {

    final Podcast21225_Episode$AudioCacheServiceReceiver receiver;

    ClearStatusRunnable2(Podcast21225_Episode$AudioCacheServiceReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    public final void run() {
        Podcast21225_Episode episode = receiver.episode;
        if (episode.audioService != null && episode.audioService.isPlaying()) {
            episode.showStatus(CacheState.PLAYING);
        }
        else if (episode.audioService != null && episode.audioService.isPaused()) {
            episode.showStatus(CacheState.PAUSED);
        }
        else if (episode.cacheService != null) {
            episode.showStatus(episode.cacheService.getStatus(episode.getCurrentUri()));
        }
        episode.updateMenuItems();
    }
}
