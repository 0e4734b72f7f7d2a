package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
	final Podcast21087 podcast;

	DialogOkListener(Podcast21087 podcast) {
		this.podcast = podcast;
	}

	/**
	 * OK on the track info dialog marks the track info as no longer showing.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		podcast.showingTrackInfo = false;
	}
}
