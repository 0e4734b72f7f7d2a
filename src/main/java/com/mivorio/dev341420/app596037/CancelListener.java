/*
 * Clears Podcast21235's showingTrackInfo flag when its track info dialog is cancelled, as
 * DismissListener does for OK.
 */
package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

/**
 * Cancelling Podcast21235's track info dialog.
 */
final class CancelListener implements DialogInterface.OnCancelListener {
	final Podcast21235 podcast;

	CancelListener(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	public final void onCancel(DialogInterface dialog) {
		podcast.showingTrackInfo = false;
	}
}
