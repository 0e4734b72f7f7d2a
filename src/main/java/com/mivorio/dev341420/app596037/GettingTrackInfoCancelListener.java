package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

/**
 * Back on the "getting track info" dialog cancels the running track info task.
 */
final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Podcast21230 podcast;

    GettingTrackInfoCancelListener(Podcast21230 podcast21230) {
        super();
        podcast = podcast21230;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        if (podcast.pendingTrackTask != null) {
            podcast.pendingTrackTask.cancel(true);
            podcast.pendingTrackTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }
}
