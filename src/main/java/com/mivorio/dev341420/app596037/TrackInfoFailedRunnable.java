package com.mivorio.dev341420.app596037;

/**
 * Posted when an asset episode cannot be opened: the track info dialog (2) still opens, with the
 * title and description only.
 */
final class TrackInfoFailedRunnable implements Runnable {

    final Podcast21230 podcast;
    final AudioItem item;

    TrackInfoFailedRunnable(Podcast21230 podcast21230, AudioItem audioitem) {
        super();
        podcast = podcast21230;
        item = audioitem;
    }

    public final void run() {
        podcast.removeDialog(3);
        podcast.pendingTrackTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
