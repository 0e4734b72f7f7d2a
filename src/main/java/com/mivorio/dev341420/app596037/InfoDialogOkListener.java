package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

/**
 * The OK button of Podcast21225's track info dialog clears the flag, so the dialog is not shown
 * again after recreation.
 */
final class InfoDialogOkListener implements DialogInterface.OnClickListener {

    final Podcast21225 activity;

    InfoDialogOkListener(Podcast21225 activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
