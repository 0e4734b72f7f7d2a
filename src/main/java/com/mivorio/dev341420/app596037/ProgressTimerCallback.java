package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * Blink tick of Podcast21087_Episode's progressTimer: toggles the current time display on each run.
 */
final class ProgressTimerCallback implements Runnable {
	final Podcast21087_Episode episode;

	ProgressTimerCallback(Podcast21087_Episode episode) {
		this.episode = episode;
	}

	/**
	 * The view is shown when blinkVisible was true before the flip. Without a view, the flag is not
	 * flipped.
	 */
	public final void run() {
		if (episode.currentTimeText == null)
			return;
		episode.currentTimeText.setVisibility(episode.blinkVisible ? View.VISIBLE : View.INVISIBLE);
		episode.blinkVisible = !episode.blinkVisible;
	}
}
