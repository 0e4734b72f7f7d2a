/*
 * Passes playback broadcasts from AudioService on to the list screen, but only while the service
 * is playing this screen's own playlist. State changes redraw the list rows, position updates move
 * the seek bar and elapsed-time text, and errors replace the track title line. The other actions
 * in the filter that onStart registers reach the receiver without changing the screen.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast21225$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose views and fields this receiver updates; set once at construction.
     */
    final Podcast21225 activity;


    public Podcast21225$AudioServiceReceiver(Podcast21225 activity)
    {
        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String act = intent.getAction();
        // isPlayingPlaylist compares this screen's playlist with the service's through matches, so
        // broadcasts while the service plays another list are dropped whole and this screen's rows
        // and seek bar do not follow them.
        if( activity.isPlayingPlaylist() )
        {
            if( "com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(act) )
            {
                intent.getStringExtra( "com.mivorio.dev341420.app596037.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0 );
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(act) )
            {
                // onStop sets seekBar to null, so position updates that arrive after that are
                // skipped.
                if( activity.seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0 );
                    activity.seekBar.setProgress( seekPosition );

                    // The time view is looked up on first use and cached on the activity, where
                    // UpdateRunnable reuses it; the same SEEK_POSITION value drives both the bar
                    // and the text.
                    if( activity.currentTimeView == null )
                    {
                        activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
                    }
                    if( activity.currentTimeView != null )
                    {
                        activity.currentTimeView.setText( TimeFormatter.formatMillis(seekPosition));
                    }
                }
            }
            else if( "com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act) )
            {
            }
            else if( "com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(act) )
            {
            }
            else if( "com.mivorio.dev341420.app596037.broadcast.ERROR".equals(act) )
            {
                String text = intent.getStringExtra( "com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE" );
                if(text != null)
                {
                    // showTrackTitle also stores the text in statusText, which onSaveInstanceState
                    // keeps, so the error message survives a rotation.
                    activity.showTrackTitle(text);
                }
            }
        }
    }
}
