package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the list screen to the audio service. It hands over the screen's playlist, or adopts the
 * service's own list when the two match.
 */
final class PodcastPlayerConnection
    implements ServiceConnection {

    final Podcast21228 podcast;

    PodcastPlayerConnection(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // Assumes the binder is a ServiceBinder wrapping an AudioService; any other binder throws
        // ClassCastException here.
        podcast.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        podcast.serviceConnected = true;

        Podcast21228.updatePlaybackUi();
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist playlist = podcast.audioService.getPlaylist();
            // An absent or empty service playlist is replaced by this screen's list.
            if (playlist == null || playlist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.setPlaybackMode(2);
                podcast.audioService.setCacheEnabled(Podcast21228.getRepeatMode());
            } else if (podcast.playlist.matches(playlist)) {
                podcast.playlist = playlist;
                podcast.audioService.setPlaybackMode(2);
                podcast.audioService.setCacheEnabled(Podcast21228.getRepeatMode());
                Podcast21228.getRepeatMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)podcast.getListAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            Podcast21228.getRepeatMode();
            Podcast21228.refreshMenuItems(podcast);
            // State is restored only when the screen asked to sync with the service.
            if (podcast.needsSyncWithService) {
                Podcast21228.restoreState(podcast);
                Podcast21228.expandPlaylist(podcast);
            }
        }
        // Runs on every connect, whether or not a playlist was handed over.
        podcast.invalidateOptionsMenu();
    }

    /**
     * Only the flag is cleared; the audioService reference is kept.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        podcast.serviceConnected = false;
    }
}
