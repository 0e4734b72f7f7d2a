package com.mivorio.dev341420.app596037;

final class PodcastBlinkRunnable
    implements Runnable {

    final Podcast21228 podcast;

    PodcastBlinkRunnable(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    /**
     * Toggles the current-time text between VISIBLE and INVISIBLE on each run; nothing happens when there
     * is no current-time text.
     */
    public final void run() {
        if (podcast.currentTimeText_ != null) {
            if (podcast.updatePending_) {
                podcast.currentTimeText_.setVisibility(0);
            } else {
                podcast.currentTimeText_.setVisibility(4);
            }
            podcast.updatePending_ = !podcast.updatePending_;
        }
    }
}
