/*
 * Periodic task that copies the player's position onto the podcast screen's seek bar and time
 * text, posting updateRunnable_ again every second while playing.
 */
package com.mivorio.dev341420.app596037;

final class PodcastProgressUpdater implements Runnable {

    final Podcast21228 podcast;

    PodcastProgressUpdater(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.audioService_ != null) {
            if (podcast.seekBar_ != null) {
                int i = podcast.audioService_.getPosition();
                // A position of -1 shows "0:00"; any other value, 0 included, is formatted by
                // TimeFormatter.
                if (i != -1) {
                    podcast.seekBar_.setProgress(i);
                    podcast.setCurrentTimeText(TimeFormatter.formatMillis(i));
                } else {
                    podcast.seekBar_.setProgress(i);
                    podcast.setCurrentTimeText("0:00");
                }
                // Nothing is posted once playback stops.
                if (podcast.audioService_.isPlaying()) {
                    podcast.seekBar_.postDelayed(podcast.updateRunnable_, 1000L);
                }
            } else {
                // Nothing to update without a seek bar.
            }
        }
    }
}
