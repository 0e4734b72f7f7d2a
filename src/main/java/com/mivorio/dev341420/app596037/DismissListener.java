package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

/**
 * The OK button of Podcast21235's track info dialog.
 */
final class DismissListener implements DialogInterface.OnClickListener {
	final Podcast21235 podcast;

	DismissListener(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	public final void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
	}
}
