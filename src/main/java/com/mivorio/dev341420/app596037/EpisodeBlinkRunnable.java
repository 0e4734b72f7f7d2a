package com.mivorio.dev341420.app596037;

import android.view.View;

final class EpisodeBlinkRunnable
        implements Runnable {

    final Podcast21228_Episode episode;

    EpisodeBlinkRunnable(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    /**
     * Toggles the current-time text between VISIBLE and INVISIBLE. blinkVisible serves as the
     * blink phase and flips on every run.
     */
    public final void run() {
        if (episode.currentTimeText != null) {
            if (episode.blinkVisible) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }
            episode.blinkVisible = !episode.blinkVisible;
        }
    }
}
