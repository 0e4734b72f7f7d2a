package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * Run by Podcast21235_Episode's ticker, it makes the current time blink while playback is paused.
 */
final class PulseCallback implements Runnable {
	final Podcast21235_Episode episode;

	PulseCallback(Podcast21235_Episode episode) {
		this.episode = episode;
	}

	/**
	 * Each run flips blinkVisible. The text is shown when the flag was true before the flip.
	 */
	public final void run() {
		// Without a text view the flag is not flipped.
		if (episode.currentTimeText == null)
			return;
		episode.currentTimeText.setVisibility(episode.blinkVisible ? View.VISIBLE : View.INVISIBLE);
		episode.blinkVisible = !episode.blinkVisible;
	}
}
