package com.mivorio.dev341420.app596037;

import android.view.View;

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
            if (podcast.blinkVisible_) {
                podcast.currentTimeText_.setVisibility(View.VISIBLE);
            } else {
                podcast.currentTimeText_.setVisibility(View.INVISIBLE);
            }
            podcast.blinkVisible_ = !podcast.blinkVisible_;
        }
    }
}
