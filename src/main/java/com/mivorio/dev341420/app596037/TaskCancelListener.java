package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

final class TaskCancelListener
    implements android.content.DialogInterface.OnCancelListener {

    final Podcast21228 podcast;

   TaskCancelListener(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        // Acts only when a track task is pending. cancel(true) allows interruption, and then the
        // display and the info are reset.
        if (podcast.pendingTrackTask != null) {
            podcast.pendingTrackTask.cancel(true);
            Podcast21228.resetDisplay(podcast);
            Podcast21228.clearTrackInfo(podcast);
            podcast.removeDialog(3);
        }
    }
}
