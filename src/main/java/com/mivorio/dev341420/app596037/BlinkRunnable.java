package com.mivorio.dev341420.app596037;

import android.view.View;

final class BlinkRunnable implements Runnable {
	final Podcast21231 podcast;

	BlinkRunnable(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Each run flips blinkVisible. The view is shown when the flag was true before the flip, and
	 * hidden otherwise.
	 */
	public final void run() {
		// Without a time view the flag is not flipped.
		if (podcast.currentTimeView == null)
			return;
		if (podcast.blinkVisible)
			podcast.currentTimeView.setVisibility(View.VISIBLE);
		else
			podcast.currentTimeView.setVisibility(View.INVISIBLE);
		podcast.blinkVisible = !podcast.blinkVisible;
	}
}
