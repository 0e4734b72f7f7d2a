/*
 * Handles the playlist manager service's broadcasts for the podcast list screen. A loaded or
 * expanded playlist is taken from the manager's static current-playlist slot and given the
 * screen's repeat and shuffle modes. It is then handed to the player service and shown in the
 * list, and only a loaded one is saved again. When no saved playlist could be loaded, the receiver
 * asks for a new expansion. An expansion result or an ERROR_EXPANDING status stops the refresh
 * spinner. Whether the service is pointed at the new list is decided from the old list, before
 * podcast.playlist is replaced.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21235$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * The activity whose playlist, player service reference and menu this receiver updates.
     */
    final Podcast21235 podcast;

    public Podcast21235$PlaylistManagerReceiver(Podcast21235 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service follows the new list only if it has no playlist or plays this one
            final boolean wasPlayingPlaylist =
                    (podcast.audioService != null)
                    && ((podcast.audioService.getPlaylist() == null) ||
                            podcast.audioService.getPlaylist().matches(podcast.playlist));
            // Both modes are read before podcast.playlist is replaced. getShuffleMode returns the
            // current playlist's own mode, so reading it after the swap would return the incoming
            // list's setting instead of the screen's.
            RepeatMode repeatMode = podcast.getRepeatMode();
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            // Reads the static slot that setCurrentPlaylist fills. A null result leaves the screen
            // on its old list with the old modes.
            Playlist playlist = Podcast21235_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                // If the service plays a list that matches the new one, attachPlaylistToService
                // moves its current track and player state over to the new list.
                podcast.attachPlaylistToService(podcast.playlist);

                podcast.updateList(podcast.getListView());

                // Writes the loaded list back through the manager, now carrying the screen's
                // repeat and shuffle modes.
                podcast.savePlaylist();

                if (wasPlayingPlaylist) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.setPlayerType(2);
                }

                // Rebuilds the options menu, so onPrepareOptionsMenu can show the
                // go-to-current-track item for the new list.
                podcast.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved playlist could be loaded, so build it again
            podcast.expandPlaylist();
        } else if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // The service follows the new list only if it has no playlist or plays this one
            boolean forcePlay =
                    (podcast.audioService != null)
                    && ((podcast.audioService.getPlaylist() == null) ||
                            podcast.audioService.getPlaylist().matches(podcast.playlist));
            RepeatMode repeatMode = podcast.getRepeatMode();
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            Playlist playlist = Podcast21235_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                // Same steps as the loaded branch but without a save. expandPlaylist already sets
                // SAVE_AFTER_EXPANDING in its request, so the manager saves the expanded list
                // itself.
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                podcast.attachPlaylistToService(podcast.playlist);

                podcast.updateList(podcast.getListView());

                if (forcePlay) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.setPlayerType(2);
                }

                podcast.invalidateOptionsMenu();
            }

            // The spinner is hidden even when no playlist came back, so a failed expansion doesn't
            // leave it running.
            podcast.hideRefreshProgress();
        } else if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // Nothing to do once the playlist is saved
        } else if ("com.mivorio.dev341420.app596037.Podcast21235.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status travels as an enum constant name.
            String statusName = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus
                // constant. Only ERROR_EXPANDING is acted on, and every other status is ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        podcast.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
