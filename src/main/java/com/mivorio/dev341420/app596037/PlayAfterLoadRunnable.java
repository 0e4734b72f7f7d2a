package com.mivorio.dev341420.app596037;

final class PlayAfterLoadRunnable implements Runnable {
	final Podcast21235 podcast;
	final AudioItem item;
	final TrackMetadata result;

	PlayAfterLoadRunnable(Podcast21235 ctx, AudioItem item,
			TrackMetadata result) {
		this.podcast = ctx;
		this.item = item;
		this.result = result;
	}

	/**
	 * Removes dialog 3, loads track info from the result and shows dialog 2. The last call
	 * only tests the item's address against lastHtml and has no effect.
	 */
	public final void run() {
		podcast.removeDialog(3);
		podcast.setTrackInfo(item, result);
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		podcast.hasNewHtml(item.getUri());
	}
}
