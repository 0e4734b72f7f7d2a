/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the podcast
 * screen.
 */
package com.mivorio.dev341420.app596037;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {

    final Podcast21228 podcast;

    TrackInfoErrorRunnable(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
