package com.mivorio.dev341420.app596037;

import android.widget.Toast;

final class UnableToLoadNotifier implements Runnable {
	final Podcast21231 podcast;

	UnableToLoadNotifier(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		podcast.removeDialog(3);
		// Removes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(podcast,
				R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
