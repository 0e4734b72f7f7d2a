package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

/**
 * Cancelling Podcast21226's "getting track info" dialog cancels the pending fetch.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Podcast21226 podcast;

	TrackInfoProgressCancelListener(Podcast21226 podcast) {
		this.podcast = podcast;
	}

	public final void onCancel(DialogInterface dialog) {
		// With no fetch task this does nothing.
		if (podcast.pendingTask != null) {
			podcast.pendingTask.cancel(true);
			podcast.pendingTask = null;
			podcast.trackInfoItem = null;
			podcast.removeDialog(3);
		}
	}
}
