package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The blink of the episode screen's current time, run by its ProgressTicker while the track is
 * paused. The screen has no phase field, so the phase is kept here: the view shows while it was
 * true, then it flips.
 */
final class ProgressTask implements Runnable {
  final Podcast21086_Episode episode;
  private boolean visible;

  ProgressTask(Podcast21086_Episode episode) {
    this.episode = episode;
  }

  public final void run() {
    // Without a view the phase is not flipped.
    if (episode.currentTimeView == null) {
      return;
    }
    episode.currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    visible = !visible;
  }
}
