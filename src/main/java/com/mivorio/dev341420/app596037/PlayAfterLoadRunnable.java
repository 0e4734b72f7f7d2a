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
	 * Removes dialog 3, loads track info from the result and shows dialog 2. The title is then set
	 * from the item id, not its title.
	 */
	public final void run() {
		podcast.removeDialog(3);
		Podcast21235.loadTrackInfo(podcast, item, result);
		Podcast21235.prepareTrackDialog(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		Podcast21235.setTitleText(podcast, item.getId());
	}
}
