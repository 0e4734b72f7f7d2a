package com.mivorio.dev341420.app596037;

import android.widget.ScrollView;

final class ScrollToViewRunnable implements Runnable {
	final Podcast21087 podcast;
	final ScrollView view;

	ScrollToViewRunnable(Podcast21087 podcast, ScrollView view) {
		this.podcast = podcast;
		this.view = view;
	}

	/**
	 * Restores the saved vertical offset of the track info dialog. The horizontal offset is zero.
	 */
	public final void run() {
		view.scrollTo(0, podcast.scrollY);
	}
}
