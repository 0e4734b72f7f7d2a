/*
 * Finishes the playlist work that Podcast21230 hands to Podcast21230_PlaylistManager through LOAD
 * and EXPAND intents. The resulting playlist is read from the manager's static current playlist,
 * given the saved repeat and shuffle modes, installed in the activity and shown, then passed to
 * the audio service. A failed load falls back to expanding. An expanded result and an expansion
 * error both stop the refresh spinner.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21230$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast21230 activity;

    public Podcast21230$PlaylistManagerReceiver(Podcast21230 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the activity's playlist is replaced, so matches compares the
            // service's list with the old playlist. The service is pointed at the new list when it
            // had none or was playing the old one.
            boolean needsSync = this.activity.audioService != null &&
                (this.activity.audioService.getPlaylist() == null ||
                    this.activity.audioService.getPlaylist().matches(this.activity.playlist));
            // Both modes are read before the swap: getShuffleMode asks the activity's current
            // playlist first, and getRepeatMode reads shared preferences.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            // The loaded list comes from the manager's static accessor, not from the intent; null
            // means nothing usable arrived and the broadcast is ignored.
            Playlist playlist = Podcast21230_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.restoreListAdapter(this.activity.getListView());

                // Writes the loaded list back to the saved file through the manager. The expanded
                // branch leaves this out because expandPlaylist already asks the manager to save
                // after expanding.
                this.activity.savePlaylist();
                if (needsSync) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.setPlayerType(2);
                }
                // Items such as goto_current_track depend on the playlist, so the options menu is
                // built again.
                this.activity.invalidateOptionsMenu();
            }
        } else if ("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved playlist available, the list is built from its source instead; the
            // later PLAYLIST_EXPANDED broadcast installs it.
            this.activity.expandPlaylist();
        } else if ("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean needsSync = this.activity.audioService != null &&
                (this.activity.audioService.getPlaylist() == null ||
                    this.activity.audioService.getPlaylist().matches(this.activity.playlist));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            Playlist playlist = Podcast21230_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.restoreListAdapter(this.activity.getListView());
                if (needsSync) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.setPlayerType(2);
                }

                this.activity.invalidateOptionsMenu();
            }
            // Runs whether or not a playlist came back, so the spinner that expandPlaylist started
            // stops on every EXPANDED broadcast.
            this.activity.hideRefreshProgress();
        } else if ("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev341420.app596037.Podcast21230.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status =
                intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a status string that names no
                // PlaylistStatus constant.
                PlaylistStatus playlistStatus =
                    PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    // Only an expansion failure stops the spinner; other statuses pass through
                    // unchanged.
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
