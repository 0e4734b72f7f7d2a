package com.mivorio.dev341420.app596037;

/**
 * Fills Podcast21235's track info dialog from the tags of an asset or a remote file.
 */
final class TrackCallback implements DownloadCallback {
	final Podcast21235 podcast;
	final AudioItem item;

	TrackCallback(Podcast21235 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * A null info leaves artist, album and year empty.
	 */
	public final void onInfoLoaded(MediaInfo info) {
		podcast.removeDialog(3);
		podcast.trackInfoLoader = null;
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
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
