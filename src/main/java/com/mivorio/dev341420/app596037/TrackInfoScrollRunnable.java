package com.mivorio.dev341420.app596037;

import android.widget.ScrollView;

/**
 * Written for Podcast21225 (the class was missing from the first commit). Restores the saved
 * vertical offset of the track info dialog; x stays 0.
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
