/*
 * When the dialog it is attached to is cancelled, clears Podcast21231's showingTrackInfo flag.
 */
package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
	final Podcast21231 podcast;

	CancelDismissListener(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	public final void onCancel(DialogInterface dialog) {
		podcast.showingTrackInfo = false;
	}
}
