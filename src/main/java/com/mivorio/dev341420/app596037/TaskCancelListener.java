/*
 * When the dialog is cancelled, cancels any running info task, clears the selected item and
 * removes dialog 3; with no task running, nothing happens.
 */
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
        if (podcast.infoTask != null) {
            // cancel(true) is called before the fields are cleared, while the reference is still
            // held.
            podcast.infoTask.cancel(true);
            podcast.selectedItem_ = null;
            podcast.infoTask = null;
            podcast.removeDialog(3);
        }
    }
}
