/*
 * Passes each click on the view it is set on straight to the episode screen's pausePlayback() and
 * keeps no state of its own.
 */
package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The pause button of Podcast21235_Episode.
 */
final class PauseClickListener4 implements View.OnClickListener {
	final Podcast21235_Episode episode;

	PauseClickListener4(Podcast21235_Episode episode) {
		this.episode = episode;
	}

	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
