/*
 * Fills the podcast screen's track info from the item and its metadata, resets the scroll to the
 * top, sets showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev341420.app596037;

final class PlayItemRunnable implements Runnable {

    final Podcast21228 podcast;
    final AudioItem item;
    final TrackMetadata info;

    PlayItemRunnable(Podcast21228 podcast1, AudioItem audiomedia, TrackMetadata streammetadata) {
        super();
        podcast = podcast1;
        item = audiomedia;
        info = streammetadata;
    }

    public final void run() {
        podcast.removeDialog(3);
        podcast.setTrackInfo(item, info);
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
