/*
 * Click handler that calls the episode's pausePlayback.
 */
package com.mivorio.dev341420.app596037;

import android.view.View;

final class PlayClickListener4 implements View.OnClickListener {
	final Podcast21231_Episode episode;

	private PlayClickListener4(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	PlayClickListener4(Podcast21231_Episode episode, byte b) {
		this(episode);
	}

	public final void onClick(View v) {
		episode.pausePlayback();
	}
}
