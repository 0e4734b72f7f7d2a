/*
 * Runnable that shows the unable_to_get_track_info string as a long toast over the Podcast21231
 * activity.
 */
package com.mivorio.dev341420.app596037;

import android.widget.Toast;

final class UnableToLoadNotifier implements Runnable {
	final Podcast21231 podcast;

	UnableToLoadNotifier(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		podcast.removeDialog(3);
		// Removes dialog 3 first, then shows a long toast.
		Toast toast = Toast.makeText(podcast,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
