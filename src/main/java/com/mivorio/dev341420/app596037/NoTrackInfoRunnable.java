package com.mivorio.dev341420.app596037;

import android.widget.Toast;

/**
 * Posted when the "getting track info" dialog opens without an item: closes it and says so.
 */
final class NoTrackInfoRunnable implements Runnable {

    final Podcast21230 podcast;

    NoTrackInfoRunnable(Podcast21230 podcast21230) {
        super();
        podcast = podcast21230;
    }

    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
