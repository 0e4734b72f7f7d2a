/*
 * Runnable for Podcast21235 that moves the progress bar and time text to the service position,
 * then repeats every second while playing.
 */
package com.mivorio.dev341420.app596037;

// Updates the progress display from the playback position.
final class ListProgressUpdater implements Runnable {
	final Podcast21235 podcast;

	ListProgressUpdater(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		if (podcast.audioService == null)
			return;
		// Without a bar, pending work is cleared and the loop stops.
		if (podcast.progressBar == null) {
			Podcast21235.clearPending();
			return;
		}
		int position = podcast.audioService.getPosition();
		if (position != -1) {
			podcast.progressBar.setProgress(position);
			Podcast21235.setTimeText(podcast,
					Podcast21235.formatTime(position));
		} else {
			// A position of -1 still goes to the bar, while the text shows "0:00".
			podcast.progressBar.setProgress(position);
			Podcast21235.setTimeText(podcast, "0:00");
		}
		// It reposts through deferredRunnable after 1000 ms, and only while the service is
		// playing.
		if (podcast.audioService.isPlaying())
			podcast.progressBar
					.postDelayed(podcast.deferredRunnable, 1000L);
	}
}
