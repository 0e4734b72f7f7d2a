package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/**
 * OK of the launch notice: remembers that the notice was shown, so it does not come again.
 */
public final class OkClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public OkClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("launch_notice_shown", true).commit();
    }
}
