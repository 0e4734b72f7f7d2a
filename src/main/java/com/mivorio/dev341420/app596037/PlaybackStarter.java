/*
 * Runnable that swaps the loading dialog 3 for the track info dialog 2. The dialog shows only the
 * item's title and description; artist, album, year and shoutcast are blank.
 */
package com.mivorio.dev341420.app596037;

final class PlaybackStarter implements Runnable {
	final Podcast21231 podcast;
	final AudioItem item;

	PlaybackStarter(Podcast21231 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void run() {
		podcast.removeDialog(3);
		Podcast21231.clearTrackInfo(podcast);
		Podcast21231.resetDownloadState(podcast);
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		// The dialog is prepared after every field is set, and showingTrackInfo is set before
		// showDialog.
		Podcast21231.prepareTrackDialog(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
