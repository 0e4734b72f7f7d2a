package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The blink of the list screen's current time, run by its ProgressTicker. blinkVisible is the phase:
 * the view shows while it was true, then it flips.
 */
final class PlaylistChangeListener implements Runnable {
  final Podcast21086 podcast;

  PlaylistChangeListener(Podcast21086 podcast) {
    this.podcast = podcast;
  }

  public final void run() {
    // Without a view the flag is not flipped.
    if (podcast.currentTimeView == null) {
      return;
    }
    podcast.currentTimeView.setVisibility(podcast.blinkVisible ? View.VISIBLE : View.INVISIBLE);
    podcast.blinkVisible = !podcast.blinkVisible;
  }
}
