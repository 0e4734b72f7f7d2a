package com.mivorio.dev341420.app596037;

/**
 * Posted when an asset's file could not be opened. Shows the track-info dialog (2) with only the
 * item's title and description.
 */
final class TrackFetchErrorRunnable implements Runnable {
  final Podcast21086 podcast;
  final AudioItem item;

  TrackFetchErrorRunnable(Podcast21086 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  public final void run() {
    podcast.removeDialog(3);
    Podcast21086.clearTrackInfoTask(podcast);
    Podcast21086.clearTrackInfoItem(podcast);
    podcast.trackInfoTitle = item.getTitle();
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.getDescription();
    Podcast21086.resetTrackInfoScroll(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
