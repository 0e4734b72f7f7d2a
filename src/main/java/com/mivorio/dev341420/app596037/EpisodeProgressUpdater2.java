/*
 * Runnable that moves the seek bar and time text to the service's position while it is playing or
 * paused. It does so only when the service holds this episode's playlist and track. It reposts
 * itself every second through episode.progressUpdater for as long as playback continues.
 */
package com.mivorio.dev341420.app596037;

final class EpisodeProgressUpdater2 implements Runnable {
	final Podcast21231_Episode episode;

	EpisodeProgressUpdater2(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	public final void run() {
		if ((episode.seekBar == null) || (episode.audioService == null))
			return;
		if ((episode.audioService.isPlaying())
				|| (episode.audioService.isPaused())) {
			boolean samePlaylist = episode.playlist != null
					&& episode.playlist.matches(episode.audioService
							.getPlaylist());
			samePlaylist = samePlaylist
					&& (episode.audioService.getTrackIndex() == episode.currentTrackIndex);
			if (samePlaylist) {
				int position = episode.audioService.getPosition();
				// Zero or negative positions show 0 and "0:00".
				if (position > 0) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					episode.seekBar.setProgress(0);
					episode.setCurrentTime("0:00");
				}
			}
			// It reposts only while playing, so pausing ends the one-second loop.
			if (episode.audioService.isPlaying())
				episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
		}
	}
}
