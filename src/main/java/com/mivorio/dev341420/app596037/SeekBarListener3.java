/*
 * Handles only seek bar changes made by the user.
 */
package com.mivorio.dev341420.app596037;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
	final Podcast21231_Episode episode;

	SeekBarListener3(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if ((fromUser) && (episode.audioService != null)) {
			boolean validSeek = episode.playlist != null
					&& episode.playlist.matches(episode.audioService
							.getPlaylist());
			validSeek = validSeek
					&& (episode.audioService.getTrackIndex() == episode.currentTrackIndex);
			// The service seeks only when it holds this episode's playlist and track, so dragging
			// another episode's bar does not move other playback.
			if (validSeek) {
				episode.audioService.seekTo(progress);
			}
			// The time text and the cached progress for the current URI are updated even when no
			// seek happens.
			episode.setCurrentTime(TimeFormatter.formatMillis(progress));
			if (episode.cacheService != null) {
				episode.cacheService.setProgress(
						episode.getCurrentUri(),
						progress);
			}
		}
	}

	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
