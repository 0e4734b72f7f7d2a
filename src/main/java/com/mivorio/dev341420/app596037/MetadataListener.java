package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * Blink tick of Podcast21087's metadataPoller: toggles the current time display on each run.
 */
final class MetadataListener implements Runnable {
	final Podcast21087 podcast;

	MetadataListener(Podcast21087 podcast) {
		this.podcast = podcast;
	}

	/**
	 * The view is shown when blinkVisible was true before the flip. Without a view, the flag is not
	 * flipped.
	 */
	public final void run() {
		if (podcast.timeCurrentView == null)
			return;
		podcast.timeCurrentView.setVisibility(podcast.blinkVisible ? View.VISIBLE : View.INVISIBLE);
		podcast.blinkVisible = !podcast.blinkVisible;
	}
}
