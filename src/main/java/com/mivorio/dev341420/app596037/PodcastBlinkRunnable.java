package com.mivorio.dev341420.app596037;

final class PodcastBlinkRunnable
    implements Runnable {

    final Podcast21228 podcast;

    PodcastBlinkRunnable(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    /**
     * Toggles the seek bar between VISIBLE and INVISIBLE on each run; nothing happens when there
     * is no seek bar.
     */
    public final void run() {
        if (podcast.seekBar != null) {
            if (podcast.blinkVisible) {
                podcast.seekBar.setVisibility(0);
            } else {
                podcast.seekBar.setVisibility(4);
            }
            podcast.blinkVisible = !podcast.blinkVisible;
        }
    }
}
