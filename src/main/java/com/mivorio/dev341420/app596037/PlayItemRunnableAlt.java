/*
 * Same steps as PlayItemRunnable but for Podcast21230, and it also sets that screen's track title
 * from the item's URI.
 */
package com.mivorio.dev341420.app596037;

final class PlayItemRunnableAlt implements Runnable {

    final Podcast21230 podcast;
    final AudioItem item;
    final TrackMetadata info;

    PlayItemRunnableAlt(Podcast21230 podcast1, AudioItem audiomedia, TrackMetadata streammetadata) {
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
        // The title is set after the showDialog call.
        podcast.setTrackTitle(item.getUri());
    }

}
