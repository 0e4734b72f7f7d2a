/*
 * Applies the audio cache service's broadcasts to the podcast list screen it was built with. A
 * status change redraws the list. A load of this podcast's own cache file restarts the cache sync
 * task and redraws the list. A finished or already-cached download whose source URI is in the
 * playlist starts that track when the broadcast asks for autoplay. A deletion of a playlist item's
 * file, or an error carrying a message, is shown as a toast. The activity registers the receiver
 * in onStart and unregisters it in onStop.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast21086$AudioCacheServiceReceiver extends BroadcastReceiver
{
  /**
   * Every branch reads the adapter, playlist or services through this reference, so onStart builds
   * one receiver per activity instance.
   */
  final Podcast21086 podcast;

  public Podcast21086$AudioCacheServiceReceiver(Podcast21086 podcast)
  {
    super();
    this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    Podcast21086.shouldAutoPlay();
    String action = intent.getAction();
    // A status change only redraws the rows through notifyDataSetChanged; nothing is stored here.
    if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    {
      BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
    else if (!"com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action)
      && !"com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
    {
      if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
        // The toast appears only when the removed file's URI is in this screen's playlist, so
        // deletions for other lists stay silent. A null or empty URI or a missing playlist also
        // shows nothing.
        if (fromUri != null && fromUri.length() > 0 && this.podcast.playlist != null
          && this.podcast.playlist.indexOfUri(fromUri) != -1)
        {
          Toast.makeText(this.podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
        // Only this podcast's cache file counts, which is the same name AudioCacheConnection
        // passes to loadCache; a load of any other file is ignored.
        if (filename != null && filename.equals("Podcast21086_cache.dat"))
        {
          Podcast21086.startCacheSync(this.podcast);
          BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if (!"com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)
        && "com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action))
      {
        // CANCELLED fails the first test and does nothing; for ERROR, a null or empty message also
        // shows nothing.
        String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0)
        {
          Toast.makeText(this.podcast, message, Toast.LENGTH_LONG).show();
        }
      }
    }
    else
    {
      // DOWNLOADED and ALREADY_IN_CACHE both end here and are treated alike: the track is found by
      // the source URI the cache service sends back.
      String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0)
      {
        int index;
        if (this.podcast.playlist != null)
          index = this.podcast.playlist.indexOfUri(fromUri);
        else
          index = -1;
        // Playback starts only when the URI is in the playlist and AUTOPLAY is true; the extra
        // defaults to false. Example: a finished download whose URI sits at index 3 sends PLAY
        // with TRACK_INDEX 3.
        if (index != -1 && intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false))
        {
          if (this.podcast.audioService != null)
          {
            // The bound service gets the playlist before the PLAY intent, so TRACK_INDEX refers to
            // this list; player type 2 matches the PLAYER_TYPE extra below. Without a bound
            // service the intent is still sent.
            this.podcast.audioService.setPlaylist(this.podcast.playlist);
            this.podcast.audioService.setPlayerType(2);
            this.podcast.audioService.setAutoPlay(Podcast21086.shouldAutoPlay());
          }
          Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.podcast, AudioService.class);
          playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
          this.podcast.startService(playIntent);
          this.podcast.startAudioService();
        }
      }
    }
  }
}
