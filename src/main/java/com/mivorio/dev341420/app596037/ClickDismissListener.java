/*
 * When a dialog button is clicked, clears Podcast21231's showingTrackInfo flag, whichever button
 * was pressed.
 */
package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
	final Podcast21231 podcast;

	ClickDismissListener(Podcast21231 podcast) {
		this.podcast = podcast;
	}

	public final void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
	}
}
