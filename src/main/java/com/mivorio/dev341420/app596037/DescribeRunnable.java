package com.mivorio.dev341420.app596037;

/**
 * Posted by Podcast21231.scheduleTrackInfo once the stream metadata of a track is known.
 */
final class DescribeRunnable implements Runnable {
	final Podcast21231 podcast;
	final AudioItem item;
	final TrackMetadata result;

	DescribeRunnable(Podcast21231 podcast, AudioItem item,
			TrackMetadata result) {
		this.podcast = podcast;
		this.item = item;
		this.result = result;
	}

	/**
	 * Removes dialog 3, fills the track info from the item and the metadata and shows dialog 2.
	 * The status line then shows the item's address.
	 */
	public final void run() {
		podcast.removeDialog(3);
		Podcast21231.setTrackInfo(podcast, item, result);
		Podcast21231.prepareTrackDialog(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		podcast.setStatusText(item.getUri());
	}
}
