package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * Run by Podcast21225_Episode's ProgressTicker while playback is paused. Each run shows or hides
 * the current time in turn; stopTicker makes it visible again.
 */
final class TickerCallback implements Runnable {

    final Podcast21225_Episode episode;

    TickerCallback(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    public final void run() {
        if (episode.currentTimeText == null) {
            return;
        }
        boolean visible = episode.currentTimeText.getVisibility() == View.VISIBLE;
        episode.currentTimeText.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }
}
