package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The episode screen's ProgressTicker callback: blinks the play time by toggling its visibility on
 * each tick while the player is paused.
 */
final class TickerRunnable implements Runnable {

    final Podcast21230_Episode episode;

    TickerRunnable(Podcast21230_Episode podcast21230_episode) {
        super();
        episode = podcast21230_episode;
    }

    public final void run() {
        if (episode.currentTimeView == null)
            return;
        episode.currentTimeView.setVisibility(episode.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        episode.blinkVisible = !episode.blinkVisible;
    }
}
