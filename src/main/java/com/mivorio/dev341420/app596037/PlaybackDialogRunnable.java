/*
 * Replaces the host's dialog 3 with dialog 2 for one track. It fills the track info and resets the
 * info scroll to the top, then marks the info as showing before showDialog(2), and finally shows
 * the track title.
 */
package com.mivorio.dev341420.app596037;

final class PlaybackDialogRunnable implements Runnable {
    final AudioItem item;
    final TrackMetadata callback;
    final Podcast21225 host;

    PlaybackDialogRunnable(Podcast21225 host, AudioItem item, TrackMetadata callback) {
        this.host = host;
        this.item = item;
        this.callback = callback;
    }

    public final void run() {
        //Remove existing dialog
        host.removeDialog(3);

        host.fillTrackInfo(item, callback);

        host.trackInfoScrollY = 0;
        host.showingTrackInfo = true;

        //Show new dialog
        host.showDialog(2);

        host.showTrackTitle(item.getTitle());
    }

}
