/*
 * Clears the podcast screen's showingTrackInfo flag when any button of the attached dialog is
 * clicked, whatever its index.
 */
package com.mivorio.dev341420.app596037;

import android.content.DialogInterface;

final class DialogDismissListener
    implements android.content.DialogInterface.OnClickListener {

    final Podcast21228 podcast;

   DialogDismissListener(Podcast21228 podcast) {
        super();
        this.podcast = podcast;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        podcast.showingTrackInfo = false;
    }
}
