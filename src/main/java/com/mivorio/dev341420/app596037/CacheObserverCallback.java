package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The runnable of Podcast21226's list ticker: toggles the current time display on each run.
 */
final class CacheObserverCallback implements Runnable {
	final Podcast21226 podcast;

	CacheObserverCallback(Podcast21226 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Visibility follows the flag's value before the flip: the view is shown when
	 * ringtoneMenuEnabled was true.
	 */
	public final void run() {
		// Without a view, the flag is not flipped.
		if (podcast.currentTimeView == null)
			return;
		podcast.currentTimeView.setVisibility(podcast.ringtoneMenuEnabled ? View.VISIBLE
				: View.INVISIBLE);
		podcast.ringtoneMenuEnabled = !podcast.ringtoneMenuEnabled;
	}
}
