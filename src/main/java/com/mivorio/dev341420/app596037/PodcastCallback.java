package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * Built by Podcast21225's list screen for its ProgressTicker. Blinks the time text: each run shows
 * or hides it in turn. blinkVisible serves as the blink phase.
 */
final class PodcastCallback implements Runnable {

    final Podcast21225 activity;

    PodcastCallback(Podcast21225 activity) {
        super();
        this.activity = activity;
    }

    public final void run() {
        if (activity.currentTimeView == null) {
            return;
        }
        activity.currentTimeView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        activity.blinkVisible = !activity.blinkVisible;
    }
}
