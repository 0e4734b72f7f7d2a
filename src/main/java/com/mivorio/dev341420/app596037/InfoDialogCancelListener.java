package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

/**
 * Cancelling Podcast21225's track info dialog clears the flag, like its OK button.
 */
final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {

    final Podcast21225 activity;

    InfoDialogCancelListener(Podcast21225 activity) {
        super();
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
