/*
 * Copies the audio service's playback broadcasts onto the Podcast21230 screen, and only while that
 * screen's playlist is the one being played. State changes redraw the list rows, position updates
 * move the seek bar and the current-time label, and errors replace the track title text. The
 * activity registers it in onStart and removes it in onStop.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast21230$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast21230 activity;

    public Podcast21230$AudioServiceReceiver(Podcast21230 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or plays a playlist that doesn't
        // match, so those broadcasts leave the screen unchanged.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                    intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
                int playerType =
                    intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
                        0);
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears progressBar; with no bar the time label is left unchanged as well.
                if (this.activity.progressBar != null) {
                    int position =
                        intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
                    this.activity.progressBar.setProgress(position);
                    String timeText = TimeFormatter.formatMillis(position);
                    // The label is looked up once and kept in the shared field, which
                    // ProgressUpdateRunnable fills and reads the same way.
                    if (this.activity.timeCurrentView == null)
                        this.activity.timeCurrentView =
                            (TextView) this.activity.findViewById(R.id.time_current);
                    if (this.activity.timeCurrentView != null)
                        this.activity.timeCurrentView.setText(timeText);
                }
            } else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                // setTrackTitle also stores the text in statusText, so the error is saved with the
                // instance state and shown again after recreation.
                if (errorMessage != null)
                    this.activity.setTrackTitle(errorMessage);
            }
        }
    }
}
