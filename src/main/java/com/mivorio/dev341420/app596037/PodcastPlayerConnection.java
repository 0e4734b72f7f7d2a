/*
 * Binds the podcast list screen to the player service. On connect with a playlist, it gives the
 * screen's playlist to an empty service, or adopts the service's matching playlist and passes it
 * to the adapter; a different non-empty service playlist is left alone. It then starts a cache
 * sync and plays item 0 if a restore is pending.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastPlayerConnection
    implements ServiceConnection {

    final Podcast21228 podcast;

    PodcastPlayerConnection(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        podcast.audioService_ = (AudioService)((ServiceBinder)ibinder).getService();
        podcast.playerBound_ = true;

        if (podcast.playlist_ != null && podcast.audioService_ != null) {
            Playlist playlist = podcast.audioService_.getPlaylist();
            // Both routes set player type 2 and turn on auto-play.
            if (playlist == null || playlist.size() == 0) {
                podcast.audioService_.setPlaylist(podcast.playlist_);
                podcast.audioService_.setPlayerType(2);
                podcast.audioService_.setAutoPlay(true);
            } else if (podcast.playlist_.matches(playlist)) {
                podcast.playlist_ = playlist;
                podcast.audioService_.setPlayerType(2);
                podcast.audioService_.setAutoPlay(true);
                PodcastListAdapter playlistadapter = (PodcastListAdapter)podcast.getListAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            podcast.startCacheSync();
            // restorePending_ is cleared after play(0), so each pending restore plays only once.
            if (podcast.restorePending_) {
                podcast.play(0);
                podcast.restorePending_ = false;
            }
        }
        // Runs whether or not the screen had a playlist or the service was obtained.
        podcast.invalidateOptionsMenu();
    }

    /**
     * Only the flag is cleared; the audioService_ reference is kept.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.playerBound_ = false;
    }
}
