package com.mivorio.dev341420.app596037;

import android.view.View;

final class EpisodeBlinkRunnable2 implements Runnable {
	final Podcast21231_Episode episode;

	EpisodeBlinkRunnable2(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	/**
	 * Each run flips cacheReady. The text is shown when the flag was true before the flip, and
	 * hidden otherwise.
	 */
	public final void run() {
		boolean bool = false;
		// Without a text view the flag is not flipped.
		if (episode.currentTimeText == null)
			return;
		if (episode.cacheReady)
			episode.currentTimeText.setVisibility(View.VISIBLE);
		else
			episode.currentTimeText.setVisibility(View.INVISIBLE);
		if (!episode.cacheReady)
			bool = true;
		episode.cacheReady = bool;
	}
}
