/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast screen, which
 * registers it in onStart and unregisters it in onStop; it takes no action on either.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21235$SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast21235 podcast;

    public Podcast21235$SetRingtoneReceiver(Podcast21235 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
