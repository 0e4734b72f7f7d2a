package com.mivorio.dev341420.app596037;

/**
 * Fills Podcast21226's track-info dialog from the item and its media info, then shows it.
 */
final class TrackMetadataCallback implements DownloadCallback {
	final Podcast21226 podcast;
	final AudioItem item;

	TrackMetadataCallback(Podcast21226 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * A null info leaves artist, album and year as empty strings.
	 */
	public final void onInfoLoaded(MediaInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.pendingTask = null;
		podcast.trackInfoItem = null;
		podcast.trackInfoTitle = item.getTitle();
		if (info != null) {
			podcast.trackInfoArtist = info.getArtist();
			podcast.trackInfoAlbum = info.getAlbum();
			podcast.trackInfoYear = info.getYear();
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
