/*
 * Click handler that starts a download of the episode, passing along the episode's current
 * playMode.
 */
package com.mivorio.dev341420.app596037;

import android.view.View;

final class DownloadClickListener implements View.OnClickListener {
	final Podcast21231_Episode episode;

	private DownloadClickListener(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	DownloadClickListener(Podcast21231_Episode episode, byte b) {
		this(episode);
	}

	public final void onClick(View v) {
		Podcast21231_Episode.downloadEpisode(episode, episode.playMode);
	}
}
