package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The list screen's ProgressTicker callback: blinks the play time by toggling its visibility on
 * each tick.
 */
final class ProgressTickListener implements Runnable {

    final Podcast21230 podcast;

    ProgressTickListener(Podcast21230 podcast21230) {
        super();
        podcast = podcast21230;
    }

    public final void run() {
        if (podcast.timeCurrentView == null)
            return;
        podcast.timeCurrentView.setVisibility(podcast.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        podcast.blinkVisible = !podcast.blinkVisible;
    }
}
