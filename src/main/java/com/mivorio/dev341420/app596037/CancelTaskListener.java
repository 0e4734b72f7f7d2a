/*
 * On dialog cancel, cancels the running fetch task, resets download and track-info state and
 * removes dialog 3. It does nothing when no fetch task is set.
 */
package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Podcast21231 podcast;

	CancelTaskListener(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	public final void onCancel(DialogInterface arg0) {
		if (podcast.currentFetchTask != null) {
			podcast.currentFetchTask.cancel(true);
			Podcast21231.resetDownloadState(podcast);
			Podcast21231.clearTrackInfo(podcast);
			podcast.removeDialog(3);
		}
	}
}
