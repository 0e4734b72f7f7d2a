package com.mivorio.dev341420.app596037;

/**
 * Shows the player's position on Podcast21226_Episode's seek bar once a second while the shown
 * track plays.
 */
final class ProgressUpdaterRunnable implements Runnable {
	final Podcast21226_Episode episode;

	ProgressUpdaterRunnable(Podcast21226_Episode episode) {
		this.episode = episode;
	}

	public final void run() {
		if ((episode.seekBar == null) || (episode.audioService == null))
			return;
		// A stopped player leaves the display unchanged and ends the loop.
		if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
			boolean sameTrack = episode.playlist != null
					&& episode.playlist.matches(episode.audioService.getPlaylist())
					&& (episode.audioService.getTrackIndex() == episode.trackIndex);
			// The position is shown only while the player is on this episode's track.
			if (sameTrack) {
				int position = episode.audioService.getPosition();
				if (position > 0) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					episode.seekBar.setProgress(0);
					episode.setCurrentTimeText("0:00");
				}
			}
			if (episode.audioService.isPlaying())
				episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
		}
	}
}
