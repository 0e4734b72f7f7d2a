package com.mivorio.dev341420.app596037;

import android.view.View;

// Toggles the visibility of the current time display on each run.
final class ListBlinkRunnable implements Runnable {
	final Podcast21235 podcast;

	ListBlinkRunnable(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Visibility follows the flag's value before the flip: the view is shown when blinkVisible
	 * was true.
	 */
	public final void run() {
		// Without a view, blinkVisible is not flipped.
		if (podcast.currentTimeView == null)
			return;
		if (podcast.blinkVisible)
			podcast.currentTimeView.setVisibility(View.VISIBLE);
		else
			podcast.currentTimeView.setVisibility(View.INVISIBLE);
		podcast.blinkVisible = !podcast.blinkVisible;
	}
}
