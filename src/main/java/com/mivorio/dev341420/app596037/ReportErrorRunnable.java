package com.mivorio.dev341420.app596037;

/**
 * When an asset of Podcast21235 cannot be opened, the track info dialog shows just the item's title
 * and description.
 */
final class ReportErrorRunnable implements Runnable {
	final Podcast21235 podcast;
	final AudioItem item;

	ReportErrorRunnable(Podcast21235 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoLoader = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
