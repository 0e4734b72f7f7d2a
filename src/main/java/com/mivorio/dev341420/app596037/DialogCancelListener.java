/*
 * When the attached dialog is cancelled, clears the podcast screen's showingTrackInfo flag, the
 * same flag DialogDismissListener clears on a click.
 */
package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

final class DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener {

    final Podcast21228 podcast;

   DialogCancelListener(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        podcast.showingTrackInfo = false;
    }
}
