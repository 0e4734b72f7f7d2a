/*
 * Binds the podcast list screen to the audio cache service. On connect it loads the cache file,
 * turns on auto-play when the player already holds this screen's playlist, points the list adapter
 * at the cache and starts a cache sync. On disconnect it clears the reference and detaches the
 * adapter.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection
    implements ServiceConnection {

    final Podcast21228 podcast;

    PodcastCacheConnection(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        podcast.audioCache_ = (AudioCacheService)((ServiceBinder)ibinder).getService();
        podcast.cacheBound_ = true;
        podcast.audioCache_.loadCache("Podcast21228_cache.dat");
        if (podcast.audioService_ != null) {
            if (podcast.playlist_ != null) {
                Playlist playlist = podcast.audioService_.getPlaylist();
                // Auto-play is set only when the player is already running this screen's
                // playlist.
                if (podcast.playlist_.matches(playlist)) {
                    podcast.audioService_.setAutoPlay(true);
                }
            }
        }
        // The adapter may not exist yet, so it is checked for null before getting the cache.
        PodcastListAdapter playlistadapter = (PodcastListAdapter)podcast.getListAdapter();
        if (playlistadapter != null) {
            playlistadapter.setAdapterSource(podcast.audioCache_);
        }
        // Started last, after the adapter source has been set.
        podcast.startCacheSync();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.cacheBound_ = false;
        podcast.audioCache_ = null;
        // The adapter source is cleared so the list stops reading from the disconnected cache.
        PodcastListAdapter playlistadapter = (PodcastListAdapter)podcast.getListAdapter();
        if (playlistadapter != null) {
            playlistadapter.setAdapterSource(null);
        }
    }
}
