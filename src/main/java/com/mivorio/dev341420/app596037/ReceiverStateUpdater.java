/*
 * Refreshes the episode screen's status display and download menu items: a playing or paused
 * player takes precedence, otherwise the cache service's status for the current URL is shown.
 */
package com.mivorio.dev341420.app596037;

final class ReceiverStateUpdater
        implements Runnable {

    final Podcast21228_Episode$AudioCacheServiceReceiver receiver;

    ReceiverStateUpdater(Podcast21228_Episode$AudioCacheServiceReceiver cacheReceiver) {
        super();
        receiver = cacheReceiver;
    }

    public final void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.showStatus(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.showStatus(CacheState.PAUSED);
            } else if (receiver.episode.audioCache != null) {
                CacheState cachestate = receiver.episode.audioCache.getStatus(receiver.episode.getCurrentUrl());
                receiver.episode.showStatus(cachestate);
            }
        } else if (receiver.episode.audioCache != null) {
            CacheState cachestate1 = receiver.episode.audioCache.getStatus(receiver.episode.getCurrentUrl());
            receiver.episode.showStatus(cachestate1);
        }
        // Menu items are updated even when no status could be shown.
        receiver.episode.updateDownloadMenuItems();
    }
}
