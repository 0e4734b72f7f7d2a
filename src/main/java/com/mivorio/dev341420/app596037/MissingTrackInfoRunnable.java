package com.mivorio.dev341420.app596037;

import android.widget.Toast;

/**
 * With no item to fetch, closes Podcast21226's dialog 3 and says the track info could not be
 * loaded.
 */
final class MissingTrackInfoRunnable implements Runnable {
	final Podcast21226 podcast;

	MissingTrackInfoRunnable(Podcast21226 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
