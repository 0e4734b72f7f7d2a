package com.mivorio.dev341420.app596037;

/**
 * Moves Podcast21235_Episode's seek bar and time with the player, once a second while it plays.
 */
final class ProgressRunnable3 implements Runnable {
	final Podcast21235_Episode episode;

	ProgressRunnable3(Podcast21235_Episode episode) {
		this.episode = episode;
	}

	public final void run() {
		if ((episode.seekBar == null) || (episode.audioService == null))
			return;
		// A stopped player leaves the display unchanged and ends the loop.
		if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
			// The position is shown only while the player is on the shown track.
			if (episode.playlist != null && episode.playlist.containsUrl(episode.audioService.getCurrentUrl())
					&& episode.audioService.getTrackIndex() == episode.currentIndex) {
				int position = episode.audioService.getPosition();
				if (position > 0) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					episode.seekBar.setProgress(0);
					episode.setCurrentTime("0:00");
				}
			}
			if (episode.audioService.isPlaying())
				episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
		}
	}
}
