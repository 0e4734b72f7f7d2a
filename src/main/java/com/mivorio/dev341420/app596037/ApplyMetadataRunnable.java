package com.mivorio.dev341420.app596037;

/**
 * Posted by Podcast21087.showTrackInfo: replaces the "getting track info" dialog with the track
 * info dialog for the item.
 */
final class ApplyMetadataRunnable implements Runnable {
	final Podcast21087 podcast;
	final AudioItem item;
	final TrackMetadata metadata;

	ApplyMetadataRunnable(Podcast21087 podcast, AudioItem item, TrackMetadata metadata) {
		this.podcast = podcast;
		this.item = item;
		this.metadata = metadata;
	}

	public final void run() {
		podcast.removeDialog(Podcast21087.DIALOG_GETTING_TRACK_INFO);
		podcast.applyTrackMetadata(item, metadata);
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast21087.DIALOG_TRACK_INFO);
		// The status line names the item's address.
		podcast.showTrackTitle(item.getUri());
	}
}
