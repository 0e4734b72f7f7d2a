package com.mivorio.dev341420.app596037;

/**
 * Posted when a live stream's status has been read. Closes the "getting track info" dialog (3) and
 * shows the track-info dialog (2) for the item.
 */
final class TrackInfoReadyRunnable implements Runnable {
  final Podcast21086 podcast;
  final AudioItem item;
  final TrackMetadata metadata;

  TrackInfoReadyRunnable(Podcast21086 podcast, AudioItem item, TrackMetadata metadata) {
    this.podcast = podcast;
    this.item = item;
    this.metadata = metadata;
  }

  public final void run() {
    podcast.removeDialog(3);
    Podcast21086.applyTrackMetadata(podcast, item, metadata);
    Podcast21086.resetTrackInfoScroll(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
