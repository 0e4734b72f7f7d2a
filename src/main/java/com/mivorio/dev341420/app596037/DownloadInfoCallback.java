/*
 * Receives loaded media details for one item, fills the podcast screen's track-info fields from
 * them, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app596037;

final class DownloadInfoCallback
    implements DownloadCallback {

    final Podcast21228 podcast;
    final AudioItem item;

   DownloadInfoCallback(Podcast21228 podcast1, AudioItem audiomedia) {
        super();
        podcast = podcast1;
        item = audiomedia;
    }

    /**
     * A null result leaves artist, album and year as empty strings rather than null, while title
     * and description always come from the item. infoTask and selectedItem_ are cleared so the
     * finished lookup no longer counts as pending.
     */
    public final void onInfoLoaded(MediaInfo mediainfo) {
        podcast.removeDialog(3);
        podcast.infoTask = null;
        podcast.trackInfoTitle = item.getTitle();
        if (mediainfo != null) {
            podcast.trackInfoArtist = mediainfo.getArtist();
            podcast.trackInfoAlbum = mediainfo.getAlbum();
            podcast.trackInfoYear = mediainfo.getYear();
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.selectedItem_ = null;
        podcast.showDialog(2);
    }
}
