package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Reflects AudioService broadcasts in the list. Every action is ignored unless the service is
 * playing this screen's playlist.
 */
public class Podcast21235$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast21235 podcast;

    public Podcast21235$AudioServiceReceiver(Podcast21235 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // If the AudioService is playing the playlist being viewed, update the UI
        if (podcast.isPlayingPlaylist()) {
            if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
                // AudioService tells us that its player and/or state has changed
                intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
                // AudioService tells us that the playback position has advanced/changed
                if (podcast.progressBar != null) {
                    // Defaults to 0 when the extra is missing; the same value drives the bar and
                    // the formatted time. The time view is looked up on first use and cached.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
                    podcast.progressBar.setProgress(position);
                    String timeText = TimeFormatter.formatMillis(position);
                    if (podcast.currentTimeView == null) {
                        podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
                    }
                    if (podcast.currentTimeView != null) {
                        podcast.currentTimeView.setText(timeText);
                    }
                }
            } else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // AudioService tells us that the now playing text has changed
            } else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
                // AudioService tells us that the current track has changed
            } else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
                // AudioService tells us that there was a problem
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                // An error replaces the title text and is kept in statusText across recreation.
                if (errorMessage != null) {
                    podcast.setTitleText(errorMessage);
                }
            }
        }
    }
}
