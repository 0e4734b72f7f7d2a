package com.mivorio.dev341420.app596037;

import android.view.View;

final class EpisodeBlinkRunnable2 implements Runnable {
	final Podcast21231_Episode episode;

	EpisodeBlinkRunnable2(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	/**
	 * Each run flips blinkVisible. The text is shown when the flag was true before the flip, and
	 * hidden otherwise.
	 */
	public final void run() {
		// Without a text view the flag is not flipped.
		if (episode.currentTimeText == null)
			return;
		if (episode.blinkVisible)
			episode.currentTimeText.setVisibility(View.VISIBLE);
		else
			episode.currentTimeText.setVisibility(View.INVISIBLE);
		episode.blinkVisible = !episode.blinkVisible;
	}
}
