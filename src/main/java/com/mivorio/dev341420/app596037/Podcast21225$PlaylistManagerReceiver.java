/*
 * Applies the playlist manager's results to the list screen. When a saved playlist loads or an
 * expansion finishes, the manager's current playlist becomes the screen's list, keeps the repeat
 * and shuffle modes the screen had, is synced into the audio service, and the list and options
 * menu are rebuilt. A failed load falls back to expanding, and an expansion result or expansion
 * error hides the refresh spinner. The "playing" flag and the modes are read before the swap,
 * since afterwards they would describe the new list.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21225$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The screen whose playlist, service and menu each result updates.
     */
    final Podcast21225 activity;


    public Podcast21225$PlaylistManagerReceiver(Podcast21225 activity)
    {
        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Playlist expanded;
        String status;

        boolean playing;

        String action = intent.getAction();
        if( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
        {
            // True when the service is bound and either holds no playlist or holds one matching
            // the list shown before the swap; when the service holds an unrelated list the flag is
            // false and the later hand-over to the service is skipped.
            playing = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(
                            activity.playlist));

            // Read before the swap because getShuffleMode takes its value from the screen's
            // current playlist; after the swap it would return the loaded list's own mode.
            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();

            // The manager passes its result through this static slot rather than the intent; null
            // leaves the screen's current list untouched.
            expanded = Podcast21225_PlaylistManager.getCurrentPlaylist();
            if( expanded != null )
            {
                activity.playlist = expanded;
                // Repeat mode comes from getRepeatMode and shuffle from getShuffleMode, so nothing
                // is carried over from the loaded file.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                // Syncing first moves the new list's current index onto the item the service is
                // playing, so the rows drawn next mark the right track.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());

                // A loaded list is written back so the applied repeat and shuffle modes are
                // stored; the expansion branch skips this because expandPlaylist already asks the
                // manager to save after expanding.
                activity.savePlaylist();

                if( playing )
                {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.setPlayerType( 2 );
                }
                // Rebuilding the menu lets onPrepareOptionsMenu recompute whether "go to current
                // track" is visible for the new list.
                activity.invalidateOptionsMenu();
            }
        }
        else if( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
        {
            // A failed load builds the list from the resource arrays instead; expandPlaylist also
            // shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives.
            activity.expandPlaylist();
        }
        else if( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
        {
            playing = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(
                            activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();

            expanded = Podcast21225_PlaylistManager.getCurrentPlaylist();
            if( expanded != null )
            {
                activity.playlist = expanded;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());

                if( playing )
                {
                    activity.audioService.setPlaylist( activity.playlist );
                    activity.audioService.setPlayerType( 2 );
                }
                activity.invalidateOptionsMenu();
            }

            // The spinner is hidden even when the manager had no playlist to offer.
            activity.hideRefreshProgress();
        }
        else if( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
        {
        }
        else if( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.ERROR".equals(action) )
        {
            status = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
            if( status != null )
            {
                // valueOf throws IllegalArgumentException if the STATUS extra is not the exact
                // name of a PlaylistStatus constant.
                PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                switch( errorStatus )
                {
                    // Only an expansion error needs handling here, because only expansion shows
                    // the refresh spinner; other errors leave the screen as it is.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
