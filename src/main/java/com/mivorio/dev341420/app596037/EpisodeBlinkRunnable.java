package com.mivorio.dev341420.app596037;

final class EpisodeBlinkRunnable
        implements Runnable {

    final Podcast21228_Episode episode;

    EpisodeBlinkRunnable(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    /**
     * Toggles the blink view between VISIBLE and INVISIBLE. pendingPlaybackStart serves as the
     * blink phase and flips on every run.
     */
    public final void run() {
        if (episode.blinkView != null) {
            if (episode.pendingPlaybackStart) {
                episode.blinkView.setVisibility(0);
            } else {
                episode.blinkView.setVisibility(4);
            }
            episode.pendingPlaybackStart = !episode.pendingPlaybackStart;
        }
    }
}
