package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The runnable of Podcast21226_Episode's blink ticker: each run flips the current time display
 * between shown and hidden.
 */
final class FlashCallback implements Runnable {
	final Podcast21226_Episode episode;

	FlashCallback(Podcast21226_Episode episode) {
		this.episode = episode;
	}

	public final void run() {
		// The episode keeps no blink flag, so the phase follows the view's own visibility.
		if (episode.currentTimeText == null)
			return;
		episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE
				? View.INVISIBLE : View.VISIBLE);
	}
}
