/*
 * Applies the playlist manager service's results to the podcast list screen. After a load or an
 * expansion it takes the manager's current playlist, keeps the screen's repeat and shuffle modes
 * on it, syncs it into the audio service and rebuilds the list. A failed load starts an expansion
 * instead, and an expansion error stops the refresh spinner. Whether the service is also handed
 * the new playlist is decided before the activity's playlist field is replaced.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21086$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Podcast21086 podcast;

  public Podcast21086$PlaylistManagerReceiver(Podcast21086 podcast)
  {
    super();
    this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    boolean updateService = true;
    String action = intent.getAction();
    if ("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // With && binding tighter than ||, updateService turns false when there is no service, or
      // when the service holds a playlist that does not match the screen's current one. A service
      // with no playlist keeps it true.
      if (this.podcast.audioService == null || this.podcast.audioService.getPlaylist() != null
        && !this.podcast.audioService.getPlaylist().matches(this.podcast.playlist))
        updateService = false;
      // Both modes are read before the playlist is replaced, since getShuffleMode takes its value
      // from the current playlist.
      RepeatMode repeatMode = this.podcast.getRepeatMode();
      ShuffleMode shuffleMode = this.podcast.getShuffleMode();
      Playlist playlist = Podcast21086_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.podcast.playlist = playlist;
        this.podcast.playlist.setRepeatMode(repeatMode);
        this.podcast.playlist.setShuffleMode(shuffleMode);
        Podcast21086.syncServicePlaylist(this.podcast, this.podcast.playlist);
        Podcast21086.refreshListAdapter(this.podcast, this.podcast.getListView());
        // Only the load path saves here; the expand request built by expandPlaylist already
        // carries SAVE_AFTER_EXPANDING.
        this.podcast.savePlaylist();
        if (updateService)
        {
          // audioService is non-null here, because updateService is false whenever it is null.
          this.podcast.audioService.setPlaylist(this.podcast.playlist);
          this.podcast.audioService.setPlayerType(2);
        }
        Podcast21086.isPlaylistLoggingEnabled();
        Podcast21086.isPositionLoggingEnabled();
        Podcast21086.shouldAutoPlay();
        this.podcast.invalidateOptionsMenu();
      }
    }
    else if ("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // No saved playlist was loaded, so it is rebuilt from the bundled resources and the reply
      // comes back as PLAYLIST_EXPANDED.
      this.podcast.expandPlaylist();
    }
    else if ("com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if (this.podcast.audioService == null || this.podcast.audioService.getPlaylist() != null
        && !this.podcast.audioService.getPlaylist().matches(this.podcast.playlist))
        updateService = false;
      RepeatMode repeatMode = this.podcast.getRepeatMode();
      ShuffleMode shuffleMode = this.podcast.getShuffleMode();
      Playlist playlist = Podcast21086_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.podcast.playlist = playlist;
        this.podcast.playlist.setRepeatMode(repeatMode);
        this.podcast.playlist.setShuffleMode(shuffleMode);
        Podcast21086.syncServicePlaylist(this.podcast, this.podcast.playlist);
        Podcast21086.refreshListAdapter(this.podcast, this.podcast.getListView());
        if (updateService)
        {
          this.podcast.audioService.setPlaylist(this.podcast.playlist);
          this.podcast.audioService.setPlayerType(2);
        }
        Podcast21086.shouldAutoPlay();
        this.podcast.invalidateOptionsMenu();
      }
      // Runs even when the manager returned no playlist, so the spinner started by expandPlaylist
      // stops either way.
      this.podcast.hideRefreshAnimation();
    }
    else if (!"com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
      && "com.mivorio.dev341420.app596037.Podcast21086.PlaylistManager.broadcast.ERROR".equals(action))
    {
      // The extra holds a PlaylistStatus constant name; valueOf throws IllegalArgumentException
      // for any other non-null string.
      String status = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        switch (playlistStatus)
        {
          case ERROR_EXPANDING:
            this.podcast.hideRefreshAnimation();
            break;
          default:
            break;
        }
      }
    }
  }
}
