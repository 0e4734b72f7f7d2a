/*
 * Updates the Podcast21087 screen from audio player broadcasts, but only while the player holds a
 * playlist that matches the screen's. Broadcasts about any other list are dropped. State changes
 * redraw the list, position changes move the seek bar and the time label, and errors replace the
 * track title text.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast21087$AudioServiceReceiver extends BroadcastReceiver {
		final Podcast21087 activity;

		public Podcast21087$AudioServiceReceiver(Podcast21087 podcast) {
			super();
			activity = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// This is checked before the action, so every branch, errors included, is skipped
			// while the player is unbound or serving another playlist.
			if(activity.isPlayingPlaylist()) {
				if("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
					final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
					// onStop sets seekBar to null, so position updates that arrive after that
					// change nothing.
					if(activity.seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						final String timeText = TimeFormatter.formatMillis(seekPosition);
						// The time label is looked up lazily and cached on the activity.
						// UpdateRunnable writes the same field and label.
						if(activity.timeCurrentView == null) {
							activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
						}
						if(activity.timeCurrentView != null) {
							activity.timeCurrentView.setText(timeText);
						}
					}
				}
				else if("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				}
				else if("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
					// showTrackTitle also stores the text as statusText, so onSaveInstanceState
					// keeps the error across recreation.
					if(errorMessage != null) {
						activity.showTrackTitle(errorMessage);
					}
				}
			}
		}
	}
