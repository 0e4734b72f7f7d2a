/*
 * Updates the podcast list screen from audio service broadcasts, but only while the service is
 * playing this screen's playlist. State changes redraw the list, position changes move the seek
 * bar and the elapsed-time label, and error messages replace the status text in the title view.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

// Receives the audio service broadcasts
public class Podcast21231$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast21231 activity;
		
		public Podcast21231$AudioServiceReceiver(Podcast21231 parent) {
  		super();
  		this.activity = parent;
  	}
  	
		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast21231 me = activity;
			final String action = intent.getAction();
			// isPlaylistPlaying is false when the service is unbound, the screen has no playlist,
			// or the service plays a different one; then every action, errors included, is
			// dropped.
			if (!activity.isPlaylistPlaying()) {
				// Ignore message if not our playlist
			} else if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
				final BaseAdapter adapter = (BaseAdapter)me.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the time label is not updated either; onStop sets seekBar to
				// null.
				if (me.seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
			        me.seekBar.setProgress(seekPos);
				    if (me.currentTimeView == null) {
				    	// The label is looked up on first use and cached in the screen's field for
				    	// later broadcasts.
				    	me.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
				    }
				    if (me.currentTimeView != null) {
				    	me.currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
				    }
				}
			} else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
				String txt = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				if (txt != null) {
					// A null message leaves the current status text in place.
					activity.setStatusText(txt);
				}
			}
		}
	}
