package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service, loads the shared cache file and gives the service to the list adapter.
 */
final class PodcastCacheConnection
    implements ServiceConnection {

    final Podcast21228 podcast;

    PodcastCacheConnection(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        podcast.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        podcast.cacheServiceConnected = true;
        // The episode screen's cache connection loads this same file name, so both screens read
        // one cache.
        podcast.cacheService.loadCache("Podcast21228_cache.dat");
        Podcast21228.getRepeatMode();
        if (podcast.audioService != null) {
            if (podcast.playlist != null) {
                Playlist playlist = podcast.audioService.getPlaylist();
                // Caching is enabled only when the player is already running this screen's
                // playlist.
                if (podcast.playlist.isSameList(playlist)) {
                    podcast.audioService.setCacheEnabled(true);
                }
            }
        }
        PlaylistAdapter playlistadapter = (PlaylistAdapter)podcast.getListAdapter();
        if (playlistadapter != null) {
            playlistadapter.setCacheService(podcast.cacheService);
        }
        Podcast21228.refreshMenuItems(podcast);
    }

    /**
     * On disconnect the adapter is handed null, so it stops using the lost service.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.cacheServiceConnected = false;
        Podcast21228.clearCacheState(podcast);
        Podcast21228.getRepeatMode();
        PlaylistAdapter playlistadapter = (PlaylistAdapter)podcast.getListAdapter();
        if (playlistadapter != null) {
            playlistadapter.setCacheService(null);
        }
    }
}
