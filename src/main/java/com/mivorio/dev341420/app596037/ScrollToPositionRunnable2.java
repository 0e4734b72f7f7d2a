/*
 * Scrolls the given ScrollView to x 0 and the saved trackInfoScrollY offset.
 */
package com.mivorio.dev341420.app596037;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
	final Podcast21231 podcast;
	final ScrollView view;

	ScrollToPositionRunnable2(Podcast21231 podcast, ScrollView view) {
		this.podcast = podcast;
		this.view = view;
	}

	public final void run() {
		view.scrollTo(0, podcast.trackInfoScrollY);
	}
}
