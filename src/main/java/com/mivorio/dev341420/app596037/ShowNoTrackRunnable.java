package com.mivorio.dev341420.app596037;

import android.widget.Toast;

/**
 * Posted when the track info progress dialog of Podcast21235 is shown without an item: it closes
 * with a message.
 */
final class ShowNoTrackRunnable implements Runnable {
	final Podcast21235 podcast;

	ShowNoTrackRunnable(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
