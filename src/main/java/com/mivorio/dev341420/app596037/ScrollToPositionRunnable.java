/*
 * Scrolls the given scroll view to the podcast screen's saved trackInfoScrollY, with x kept at 0.
 */
package com.mivorio.dev341420.app596037;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {

    final Podcast21228 podcast;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Podcast21228 podcast1, ScrollView scrollview) {
        super();
        podcast = podcast1;
        scrollView = scrollview;
    }

    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }

}
