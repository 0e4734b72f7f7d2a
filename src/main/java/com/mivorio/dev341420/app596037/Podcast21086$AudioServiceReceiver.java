/*
 * Applies audio service broadcasts to the podcast list screen, but only while the service is
 * playing this screen's playlist, as isServicePlayingThisList decides. A state change redraws the
 * rows, a position change moves the seek bar and the elapsed-time label, and an error message is
 * written into the track title line.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast21086$AudioServiceReceiver extends BroadcastReceiver
{
  final Podcast21086 podcast;

  public Podcast21086$AudioServiceReceiver(Podcast21086 podcast)
  {
    super();
    this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Broadcasts about any other playlist are dropped whole, so they never touch this screen's
    // seek bar or rows.
    if (this.podcast.isServicePlayingThisList())
    {
      if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
        intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
        BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action))
      {
        // onStop sets progressBar to null, so a position update that arrives after stopping leaves
        // the UI alone.
        if (this.podcast.progressBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
          this.podcast.progressBar.setProgress(position);
          Podcast21086.setCurrentTimeText(this.podcast, Podcast21086.formatPosition(position));
        }
        else
        {
          Podcast21086.isPositionLoggingEnabled();
        }
      }
      else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        Podcast21086.isNowPlayingLoggingEnabled();
      }
      else if (!"com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
        // A null message leaves the title line and the saved status text unchanged.
        if (message != null)
          Podcast21086.showStatusText(this.podcast, message);
      }
    }
  }
}
