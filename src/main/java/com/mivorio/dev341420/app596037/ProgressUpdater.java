/*
 * Runnable for Podcast21231 that moves the seek bar and time text to the service position, then
 * repeats every second while playing.
 */
package com.mivorio.dev341420.app596037;

final class ProgressUpdater implements Runnable {
	final Podcast21231 podcast;

	ProgressUpdater(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		if (podcast.audioService == null)
			return;
		if (podcast.seekBar == null) {
			Podcast21231.clearPending();
			return;
		}
		int position = podcast.audioService.getPosition();
		if (position != -1) {
			podcast.seekBar.setProgress(position);
			Podcast21231.setTimeText(podcast,
					Podcast21231.formatTime(position));
		} else {
			// A position of -1 still goes to the seek bar, while the text shows "0:00".
			podcast.seekBar.setProgress(position);
			Podcast21231.setTimeText(podcast, "0:00");
		}
		// The repost uses scrollRunnable, and only while the service is playing.
		if (podcast.audioService.isPlaying())
			podcast.seekBar.postDelayed(podcast.scrollRunnable, 1000L);
	}
}
