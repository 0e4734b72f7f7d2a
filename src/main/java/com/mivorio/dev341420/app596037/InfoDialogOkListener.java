package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

/**
 * Written for Podcast21225 (the class was missing from the first commit). The OK button of the
 * track info dialog clears the flag, so the dialog is not shown again after recreation.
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
