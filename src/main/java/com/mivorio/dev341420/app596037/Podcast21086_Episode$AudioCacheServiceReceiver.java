/*
 * Reacts to the cache service's broadcasts for the episode screen. It acts only when a broadcast's
 * URI matches the track being shown; the LOADED case instead matches this podcast's cache file
 * name. Each case refreshes the download menu entries or the status line. A finished download also
 * hides the progress bar and, if the broadcast asked for autoplay, starts the audio service on the
 * shown track. It reads and writes the episode's package-visible fields directly, so it should
 * only run while the activity has it registered, which is from onStart to onStop.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21086_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
  /**
   * The activity whose views, service references and track index every branch reads and changes.
   */
  final Podcast21086_Episode episode;
  
  public Podcast21086_Episode$AudioCacheServiceReceiver(Podcast21086_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
      // Only the load of this podcast's own cache file refreshes the menu: the same name onStop
      // saves and the cache connection loads.
      if (uri != null && uri.equals("Podcast21086_cache.dat")) 
        episode.updateMenuItems();
    }
    else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      // getCurrentUrl returns an empty string when no track is shown, and the length test rejects
      // empty URIs, so such a broadcast never matches.
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl()))
        episode.updateMenuItems();
    }
    else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl()))
      {
        // The progress bar is looked up lazily and kept in the episode field that the downloader
        // receiver also fills; a layout without it is tolerated.
        if (episode.downloadProgress == null)
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        if (episode.downloadProgress != null)
          episode.downloadProgress.setVisibility(View.GONE);
        episode.updateMenuItems();
        
        // Autoplay defaults to false, so a broadcast without the extra only marks the track as
        // downloaded.
        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
        if (autoPlay)
        {
          // Start playing the downloaded file
          final Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
          episode.updateStatus(CacheState.PLAYING);
          
          if (uri != null && episode.audioCache != null && episode.playlist != null)
          {
            // If the audio service is bound, its position is stored together with the new status;
            // -1 marks an unbound service and selects setStatus, which is given no position. For
            // example, a bound service at 42000 ms leads to setProgressAndStatus(uri, 42000,
            // PLAYING).
            int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
            boolean ignore = position == -1;
            if (!ignore)
              episode.audioCache.setProgressAndStatus(uri, position, CacheState.PLAYING);
            else
              episode.audioCache.setStatus(uri, CacheState.PLAYING);
          }
          // The play request names the shown track and player type 2, the type the audio receiver
          // requires before it treats state changes as belonging to this screen.
          audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", episode.currentTrack);
          audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
          // startAudioService starts the service and then binds it if it is not yet bound, so
          // playback is not tied to this screen's binding.
          episode.startAudioService(audioIntent);
        }
        else
        {
          episode.updateStatus(CacheState.DOWNLOADED);
          // Without autoplay the same position bookkeeping runs, but it records DOWNLOADED.
          if (uri != null && episode.audioCache != null && episode.playlist != null)
          {
            int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
            boolean ignore = position == -1;
            if (!ignore)
              episode.audioCache.setProgressAndStatus(uri, position, CacheState.DOWNLOADED);
            else
              episode.audioCache.setStatus(uri, CacheState.DOWNLOADED);
          }
        }
      }
    }
    else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl()))
      {
        // The status line and a long toast both report the deletion; the runnable posted here
        // later replaces the line.
        episode.setStatusText(context.getString(R.string.status_deleted));
        if (episode.handler != null)
          episode.handler.postDelayed(new StatusResetRunnable(this), 4500);
        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    }
    else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl()))
      {
        // Only the status and menu change here; the download progress bar is hidden by the
        // downloader receiver's own CANCELLED case.
        episode.updateStatus(CacheState.CANCELLED);
        episode.updateMenuItems();
      }      
    }
    else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl()))
      {
        // A non-empty message is shown through the error_message format; a missing or empty one
        // falls back to the ERROR label.
        String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
        if (message != null && message.length() >0)
          episode.setStatusText(context.getString(R.string.error_message, message));
        else
          episode.updateStatus(CacheState.ERROR);
        episode.updateMenuItems();
      }
    }
    else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
      // STATUS_CHANGE carries its URI in the FILE extra, not in FROM_URI like the other cases.
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUrl()))
      {
        String statusStr = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATUS");
        if (statusStr != null)
        {
          // The STATUS extra must be exactly the name of a CacheState constant; any other string
          // makes valueOf throw IllegalArgumentException out of onReceive.
          CacheState state = CacheState.valueOf(statusStr);
          episode.updateStatus(state);
          episode.updateMenuItems();
        }
      }
    }
  }
  // Nested here because another family constructs a helper of the same name. Posted 4.5 s after
  // DELETED: the status line shows the player's state again, or the cache's status of the shown
  // track.
  static final class StatusResetRunnable implements Runnable
  {
    /**
     * The episode is reached through the receiver when the runnable runs, so the reset uses
     * whichever services are bound at that moment, not the ones bound when it was posted.
     */
    final Podcast21086_Episode$AudioCacheServiceReceiver receiver;

    StatusResetRunnable(Podcast21086_Episode$AudioCacheServiceReceiver receiver)
    {
      this.receiver = receiver;
    }

    public final void run()
    {
      // Order matters: a playing player wins, then a paused one, then the cache's stored status
      // for the shown URL. With neither service bound only the menu entries are refreshed.
      Podcast21086_Episode episode = receiver.episode;
      if (episode.audioService != null && episode.audioService.isPlaying())
        episode.updateStatus(CacheState.PLAYING);
      else if (episode.audioService != null && episode.audioService.isPaused())
        episode.updateStatus(CacheState.PAUSED);
      else if (episode.audioCache != null)
        episode.updateStatusFor(episode.getCurrentUrl());
      episode.updateMenuItems();
    }
  }
}
