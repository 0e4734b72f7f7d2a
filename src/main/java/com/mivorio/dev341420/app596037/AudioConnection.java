package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen, Podcast21225_Episode, to the audio service and reconciles its playlist
 * with the one the service holds: an empty service takes this screen's list, a matching service
 * list replaces this screen's, and a service that is not busy with another list takes this one.
 * Without a playlist of its own the screen adopts the service's list when it belongs to this
 * screen.
 */
final class AudioConnection implements ServiceConnection {

    final Podcast21225_Episode episode;

    AudioConnection(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioService = (AudioService)((ServiceBinder)binder).getService();
        if (episode.audioService == null) {
            return;
        }
        episode.audioBound = true;
        episode.updatePlaybackUi();
        Playlist servicePlaylist = episode.audioService.getPlaylist();
        if (episode.playlist != null) {
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                episode.audioService.setPlaylist(episode.playlist);
                episode.audioService.setPlayerType(2);
            }
            else if (episode.playlist.matches(servicePlaylist)) {
                episode.playlist = servicePlaylist;
            }
            else if (servicePlaylist.getPlayerState() != PlayerState.Preparing
                     && servicePlaylist.getPlayerState() != PlayerState.Playing
                     && servicePlaylist.getPlayerState() != PlayerState.Paused) {
                episode.audioService.setPlaylist(episode.playlist);
                episode.audioService.setPlayerType(2);
            }
            episode.invalidateOptionsMenu();
            // Paused on the shown track: the time text blinks, as after a PAUSED broadcast.
            if (episode.playlist.getCurrentIndex() == episode.currentTrack
                && episode.audioService.getState() == PlayerState.Paused) {
                AudioItem current = episode.playlist.getCurrentItem();
                if (current != null && current.isSameAs(episode.audioService.getCurrentItem())) {
                    episode.startTicker();
                }
            }
        }
        else if (servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
            String className = episode.getClass().getName();
            if (className.equals(servicePlaylist.getOwnerClassName()) || className.contains(servicePlaylist.getSourceName())) {
                episode.playlist = servicePlaylist;
                episode.showTrack(episode.playlist.getCurrentIndex());
            }
        }
    }

    /**
     * Both the flag and the reference are cleared, so later null checks see the loss.
     */
    public final void onServiceDisconnected(ComponentName name) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
