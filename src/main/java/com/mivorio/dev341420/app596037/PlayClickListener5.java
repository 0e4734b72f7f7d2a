package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * The play button of Podcast21235_Episode, which plays the shown track in the preferred play mode.
 */
final class PlayClickListener5 implements View.OnClickListener {
	final Podcast21235_Episode episode;

	PlayClickListener5(Podcast21235_Episode episode) {
		this.episode = episode;
	}

	public final void onClick(View v) {
		Podcast21235_Episode.beginPlayback(episode, episode.playbackMode);
	}
}
