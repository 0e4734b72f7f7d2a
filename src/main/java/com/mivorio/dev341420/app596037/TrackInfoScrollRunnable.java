package com.mivorio.dev341420.app596037;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset of Podcast21225's track info dialog; x stays 0.
 */
final class TrackInfoScrollRunnable implements Runnable {

    final Podcast21225 activity;
    final ScrollView scrollView;

    TrackInfoScrollRunnable(Podcast21225 activity, ScrollView scrollView) {
        super();
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
