package com.mivorio.dev341420.app596037;

/**
 * Shows the player's position on the list screen's progress bar and time text, again every second
 * while playing.
 */
final class RefreshRunnable implements Runnable {
  final Podcast21086 podcast;

  RefreshRunnable(Podcast21086 podcast) {
    this.podcast = podcast;
  }

  public final void run() {
    if (podcast.audioService == null) {
      return;
    }
    if (podcast.progressBar == null) {
      Podcast21086.isPositionLoggingEnabled();
      return;
    }
    int position = podcast.audioService.getPosition();
    podcast.progressBar.setProgress(position);
    // -1 (not prepared) shows 0:00.
    Podcast21086.setCurrentTimeText(podcast, position != -1 ? Podcast21086.formatPosition(position) : "0:00");
    if (podcast.audioService.isPlaying()) {
      podcast.progressBar.postDelayed(podcast.refreshRunnable, 1000L);
    }
  }
}
