package com.mivorio.dev341420.app596037;

/**
 * Receives a live stream's status for the list screen's track-info dialog. A page that could not be
 * read (-1) or was not in the status form (-3) is remembered, so it is not fetched again.
 */
final class TrackFetchCallback implements PlaybackEventListener {
  final Podcast21086 podcast;
  final AudioItem item;

  TrackFetchCallback(Podcast21086 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  public final void onResult(TrackMetadata md) {
    Podcast21086.postTrackMetadata(podcast, item, md);
  }

  public final void onError(String url, int code) {
    if (code == -3 || code == -1) {
      podcast.lastBadHtml = url;
    }
  }
}
