/*
 * Called once track info has loaded. It removes dialog 3 and takes the title and description from
 * the item. Artist, album and year come from info, or are blank when info is null, and shoutcast
 * is always blank. Download state is then reset and dialog 2 is shown.
 */
package com.mivorio.dev341420.app596037;

final class TrackInfoCallback2 implements DownloadCallback {
	final Podcast21231 podcast;
	final AudioItem item;

	TrackInfoCallback2(Podcast21231 ctx, AudioItem item) {
		podcast = ctx;
		this.item = item;
	}

	public final void onInfoLoaded(MediaInfo info) {
		podcast.removeDialog(3);
		Podcast21231.clearTrackInfo(podcast);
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
		Podcast21231.prepareTrackDialog(podcast);
		podcast.showingTrackInfo = true;
		Podcast21231.resetDownloadState(podcast);
		podcast.showDialog(2);
	}
}
