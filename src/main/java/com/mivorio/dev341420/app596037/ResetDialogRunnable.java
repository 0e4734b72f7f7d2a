/*
 * Replaces dialog 3 with dialog 2, building track info only from the item's title and description,
 * and clears the pending info task and selected item.
 */
package com.mivorio.dev341420.app596037;

final class ResetDialogRunnable
    implements Runnable {

    final Podcast21228 podcast;
    final AudioItem item;

    ResetDialogRunnable(Podcast21228 podcast1, AudioItem audiomedia) {
        super();
        podcast = podcast1;
        item = audiomedia;
    }

    public final void run() {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.selectedItem_ = null;
        podcast.trackInfoTitle = item.getTitle();
        // Artist, album, year and Shoutcast are set to empty strings, as DownloadInfoCallback does
        // for a null result.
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
