/*
 * Binds the episode screen to the audio player service and reconciles playlists on connect. If the
 * screen has a playlist, it adopts the service's matching one, or hands its own to the service
 * when the service is empty or idle. If it has none, it takes the service's playlist when that
 * playlist belongs to this screen and loads its current track. Disconnect clears playerBound and
 * the service reference.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlayerConnection
        implements ServiceConnection {

    final Podcast21228_Episode episode;

    EpisodePlayerConnection(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        // playerBound and all later work happen only when a service was obtained.
        if (episode.audioService != null) {
            episode.playerBound = true;
            episode.updatePlaybackControls();
            if (episode.playlist != null) {
                Playlist playlist = episode.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (episode.playlist.matches(playlist)) {
                        // The screen switches to the service's instance, so both refer to one
                        // playlist object and its state.
                        episode.playlist = playlist;
                    } else if (playlist.getPlayerState() != PlayerState.Preparing
                            && playlist.getPlayerState() != PlayerState.Playing
                            && playlist.getPlayerState() != PlayerState.Paused) {
                        // A different service playlist is replaced only when the player is not
                        // preparing, playing or paused, so playback of another list keeps running.
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.setPlayerType(2);
                    }
                } else {
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.setPlayerType(2);
                }
                episode.invalidateOptionsMenu();
                // The loading animation is paused only when the playlist's current index equals
                // currentTrackIndex, the player is paused, and that item matches the player's item
                // by isSameAs.
                if (episode.audioService != null && episode.playlist.getCurrentIndex() == episode.currentTrackIndex
                        && episode.audioService.getState() == PlayerState.Paused) {
                    AudioItem audiomedia = episode.playlist.getCurrentItem();
                    if (audiomedia != null && audiomedia.isSameAs(episode.audioService.getCurrentItem()))
                        episode.pauseLoadingAnimation();
                }
            } else {
                Playlist playlist = episode.audioService.getPlaylist();
                if (playlist != null && playlist.size() > 0 && episode.audioService.getPlayerType() == 2) {
                    // Ownership is judged by this screen's class name: it must equal the
                    // playlist's owner class name or contain its source name, and the player type
                    // must be 2.
                    String s = episode.getClass().getName();
                    if (s.equals(playlist.getOwnerClassName()) || s.contains(playlist.getSourceName())) {
                        episode.playlist = playlist;
                        episode.loadTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        episode.playerBound = false;
        episode.audioService = null;
    }

}
