/*
 * Receives the ringtone service's success and error broadcasts for the podcast list screen and
 * takes no action on either; the screen registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the ringtone service broadcasts
public class Podcast21231$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast21231 activity;
		
		public Podcast21231$SetRingtoneReceiver(Podcast21231 parent) {
  		super();
  		this.activity = parent;
  	}
  	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
