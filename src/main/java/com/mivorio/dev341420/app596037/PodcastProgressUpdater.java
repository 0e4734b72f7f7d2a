package com.mivorio.dev341420.app596037;

final class PodcastProgressUpdater implements Runnable {

    final Podcast21228 podcast;

    PodcastProgressUpdater(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void run() {
        if (podcast.audioService != null) {
            if (podcast.downloadProgress != null) {
                int i = podcast.audioService.getCurrentPosition();
                // A position of -1 still goes to the progress bar, but the text shows 0:00
                // instead.
                if (i != -1) {
                    podcast.downloadProgress.setProgress(i);
                    Podcast21228.setCurrentTimeText(podcast, Podcast21228.formatTime(i));
                } else {
                    podcast.downloadProgress.setProgress(i);
                    Podcast21228.setCurrentTimeText(podcast, "0:00");
                }
                // Reposts itself every second only while playing, so pausing or stopping ends the
                // loop.
                if (podcast.audioService.isPlaying()) {
                    podcast.downloadProgress.postDelayed(podcast.progressUpdater, 1000L);
                }
            } else {
                Podcast21228.updatePlaybackUi();
            }
        }
    }
}
