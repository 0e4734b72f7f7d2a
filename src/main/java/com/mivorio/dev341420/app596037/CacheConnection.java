package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Podcast21225_Episode to the cache service, loads the family's cache file (the list screen
 * loads the same one) and shows the cache status of the shown track. The saved progress is shown
 * only while the player is not on this track; otherwise the player's position is shown.
 */
final class CacheConnection implements ServiceConnection {

    final Podcast21225_Episode episode;

    CacheConnection(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        episode.cacheBound = true;
        if (episode.cacheService == null) {
            return;
        }
        episode.cacheService.loadCache("Podcast21225_cache.dat");
        if (episode.playlist != null) {
            AudioItem item = episode.playlist.getItem(episode.currentTrack);
            if (item != null) {
                String uri = item.getUri();
                episode.updateCacheStatus(uri);
                if (episode.audioService == null
                    || !(episode.playlist.matches(episode.audioService.getPlaylist())
                         && episode.audioService.getTrackIndex() == episode.currentTrack)) {
                    episode.updateProgress(uri);
                }
            }
            episode.updateMenuItems();
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.cacheService = null;
    }
}
