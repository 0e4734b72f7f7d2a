package com.mivorio.dev341420.app596037;

import android.widget.SeekBar;

/**
 * Podcast21225_Episode's seek bar listener. A drag of the seek bar seeks the player when it is on
 * the shown track; the time text and the saved position follow the drag in any case. Programmatic
 * setProgress calls are ignored.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    final Podcast21225_Episode episode;

    SeekListener(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (episode.audioService != null && episode.isCurrentPlaying()) {
                episode.audioService.seekTo(progress);
            }
            episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            if (episode.cacheService != null) {
                episode.cacheService.setProgress(episode.getCurrentUri(), progress);
            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
