package com.mivorio.dev341420.app596037;

import android.view.View;

// Toggles the visibility of the current time display on each run.
final class ListBlinkRunnable implements Runnable {
	final Podcast21235 podcast;

	ListBlinkRunnable(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Visibility follows the flag's value before the flip: the view is shown when pendingRefresh
	 * was true.
	 */
	public final void run() {
		boolean bool = false;
		// Without a view, pendingRefresh is not flipped.
		if (podcast.currentTimeView == null)
			return;
		if (podcast.pendingRefresh)
			podcast.currentTimeView.setVisibility(View.VISIBLE);
		else
			podcast.currentTimeView.setVisibility(View.INVISIBLE);
		if (!podcast.pendingRefresh)
			bool = true;
		podcast.pendingRefresh = bool;
	}
}
