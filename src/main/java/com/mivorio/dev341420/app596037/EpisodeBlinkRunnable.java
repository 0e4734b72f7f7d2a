package com.mivorio.dev341420.app596037;

final class EpisodeBlinkRunnable
        implements Runnable {

    final Podcast21228_Episode episode;

    EpisodeBlinkRunnable(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    /**
     * Toggles the current-time text between VISIBLE and INVISIBLE. pendingPlaybackStart serves as the
     * blink phase and flips on every run.
     */
    public final void run() {
        if (episode.currentTimeText != null) {
            if (episode.pendingPlaybackStart) {
                episode.currentTimeText.setVisibility(0);
            } else {
                episode.currentTimeText.setVisibility(4);
            }
            episode.pendingPlaybackStart = !episode.pendingPlaybackStart;
        }
    }
}
