/*
 * Receives the set-ringtone service's success and error broadcasts for the Podcast21087 screen,
 * which registers it in onStart and unregisters it in onStop. The screen is its only state.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21087$SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast21087 activity;

		public Podcast21087$SetRingtoneReceiver(Podcast21087 podcast) {
			super();
			activity = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
