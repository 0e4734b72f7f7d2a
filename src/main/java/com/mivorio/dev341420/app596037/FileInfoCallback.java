package com.mivorio.dev341420.app596037;

/**
 * Receives the tags of a file or remote episode and replaces the "getting track info" dialog (3)
 * with the track info dialog (2).
 */
final class FileInfoCallback implements DownloadCallback {

    final Podcast21230 podcast;
    final AudioItem item;

    FileInfoCallback(Podcast21230 podcast21230, AudioItem audioitem) {
        super();
        podcast = podcast21230;
        item = audioitem;
    }

    public final void onInfoLoaded(MediaInfo info) {
        podcast.removeDialog(3);
        podcast.pendingTrackTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.getTitle();
        podcast.trackInfoArtist = info != null ? info.getArtist() : "";
        podcast.trackInfoAlbum = info != null ? info.getAlbum() : "";
        podcast.trackInfoYear = info != null ? info.getYear() : "";
        // The shoutcast text is blank for files.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
