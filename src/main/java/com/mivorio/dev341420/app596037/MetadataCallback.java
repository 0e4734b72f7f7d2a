package com.mivorio.dev341420.app596037;

/**
 * Listener of Podcast21087's live-stream metadata task.
 */
final class MetadataCallback implements PlaybackEventListener {
	final Podcast21087 podcast;
	final AudioItem item;

	MetadataCallback(Podcast21087 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	public final void onResult(TrackMetadata info) {
		podcast.showTrackInfo(item, info);
	}

	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		// Codes -3 and -1 store the failing url in lastHtml, so it is not fetched again. All
		// other codes leave state unchanged.
		case -3:
		case -1:
			podcast.lastHtml = url;
			break;
		default:
			break;
		}
	}
}
