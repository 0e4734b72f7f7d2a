/*
 * Keeps the episode screen's controls in step with the audio service's broadcasts: player state
 * changes, position ticks, track switches and errors. A state change counts only when the service
 * is playing the shown track from this screen's playlist with player type 2. Any other state
 * change clears the times and shows the play button. Position ticks move the seek bar and store
 * the position in the cache, and a track change redraws the screen for the new index.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21086_Episode$AudioServiceReceiver extends BroadcastReceiver
{
  final Podcast21086_Episode episode;

  public Podcast21086_Episode$AudioServiceReceiver(Podcast21086_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action))
    {
      String stateName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
      int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");
      
      // For example, with the playlist's current index 3, the shown track 3 and the same item
      // reported, a Playing broadcast updates this screen. If the user is viewing track 5, the
      // else branch resets the display instead.
      boolean isCurrentTrack = playerType == 2 && episode.playlist != null &&
     currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack && currentItem.isSameAs(episode.playlist.getCurrentItem());
      if (isCurrentTrack)
      {
        // Update the buttons and progress if relevant
        PlayerState newState = PlayerState.valueOf(stateName);
        episode.updateButtons(newState == PlayerState.Playing);
        if (newState == PlayerState.Playing)
        {
          episode.updateProgress();
          episode.startProgressUpdates();
          // resolveStatus prefers the cache's stored status, so a track whose cache entry says
          // something other than NONE shows that entry rather than PLAYING.
          episode.updateStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheState.PLAYING));
        }
        else if (newState == PlayerState.Paused)
        {
          episode.stopProgressUpdates();
          episode.updateStatus(CacheState.PAUSED);
        }
        else if (newState == PlayerState.Stopped)
        {
          episode.resetProgress();
          episode.startProgressUpdates();
          episode.updateStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheState.STOPPED));
        }
        else if (newState == PlayerState.Preparing)
        {
          episode.startProgressUpdates();
          // The buffering text appears only for a remote item that is not cached, or when no cache
          // is bound to tell.
          boolean setSpinner = false;
          if (episode.playlist != null)
          {
            AudioItem item = episode.playlist.getItem(episode.currentTrack);
            if (item != null && item.isRemote())
            {
              setSpinner = episode.audioCache == null || !episode.audioCache.isCached(item.getUri());
            }
          }
          if (setSpinner)
            episode.setStatusText(episode.getString(R.string.buffering));
        }
        
        if (PlayerState.valueOf(stateName) == PlayerState.Playing)
          episode.updateGotoItem();
      }
      else// Make sure that the buttons and times are all empty
      {
        episode.resetProgress();
        episode.updateButtons(false);
        episode.startProgressUpdates();
      }
    }
    else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
      // isCurrentUrl rejects null and empty URIs, so ticks for other tracks leave the screen
      // alone.
      if (episode.isCurrentUrl(uri))
      {
        int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
        if (episode.getSeekBar() != null)
        {
          // getSeekBar has just filled the seekBar field, so the field is used directly.
          episode.seekBar.setProgress(seekPosition);
          // The seek bar and the tick share one unit, milliseconds, which formatMillis turns into
          // the time text.
          episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
        }
        // Remember the playback position
        if (episode.audioCache != null)
          episode.audioCache.setProgress(uri, seekPosition);
      }
    }
    else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    {
    }
    else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action))
    {
      // Update the details
      int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", -1);
      // The screen is redrawn only when the index differs from the one already shown.
      if (trackIndex != episode.currentTrack) // not already displayed
        episode.showTrack(trackIndex);
    }
    else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action))
    {
      // The error status is shown only while the audio service is bound.
      if (episode.audioService != null)
      {
        episode.updateStatus(CacheState.ERROR);
      }
    }
  }
}
