package com.mivorio.dev341420.app596037;

/**
 * Receives a live stream's server status for Podcast21235's track info dialog.
 */
final class ShoutcastInfoCallback implements PlaybackEventListener {
	final Podcast21235 podcast;
	final AudioItem item;

	ShoutcastInfoCallback(Podcast21235 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void onResult(TrackMetadata info) {
		podcast.loadTrackInfo(item, info);
	}

	public final void onError(String url, int errorCode) {
		// Codes -3 and -1 store the failing url in lastHtml, so the next request for it skips
		// the fetch. Other codes leave state unchanged.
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
