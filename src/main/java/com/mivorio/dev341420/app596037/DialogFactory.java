/*
 * Builds a new About dialog on each call from fixed string resources, keeping no state between
 * calls.
 */
package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the About dialog, dialog id 0 of every screen.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    /**
     * The OK button has a null listener, so pressing it only dismisses the dialog.
     */
    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
