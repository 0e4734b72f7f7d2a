package com.mivorio.dev341420.app596037;

import android.widget.Toast;

/**
 * Posted when Podcast21225's progress dialog opens with no item to look up: closes it and says that
 * no track info could be had.
 */
final class NoItemRunnable implements Runnable {

    final Podcast21225 activity;

    NoItemRunnable(Podcast21225 activity) {
        super();
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
