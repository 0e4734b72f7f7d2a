package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The pause button of Podcast21226_Episode pauses the shown track.
 */
final class EpisodePauseClickListener implements View.OnClickListener {
	final Podcast21226_Episode episode;

	EpisodePauseClickListener(Podcast21226_Episode episode) {
		this.episode = episode;
	}

	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
