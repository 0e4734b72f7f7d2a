/*
 * Listens for track metadata results and errors for one item. A result is passed to
 * scheduleTrackInfo. Error codes -3 and -1 record the failing URL in lastHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev341420.app596037;

final class PlaybackListener implements PlaybackEventListener {
	final Podcast21231 podcast;
	final AudioItem item;

	PlaybackListener(Podcast21231 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void onResult(TrackMetadata info) {
		Podcast21231.scheduleTrackInfo(podcast, item, info);
	}

	public final void onError(String url, int errorCode) {
		String msg = "onError: " + errorCode + " for: " + url;
		switch (errorCode) {
		case -3:
		case -1:
			podcast.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
