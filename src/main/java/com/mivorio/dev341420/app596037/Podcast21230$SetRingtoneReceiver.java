/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the Podcast21230 screen,
 * which creates and registers it in onStart and unregisters it in onStop, keeping the activity it
 * was built with.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21230$SetRingtoneReceiver extends BroadcastReceiver
{
  final Podcast21230 activity;

  public Podcast21230$SetRingtoneReceiver(Podcast21230 activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(action))
    {
    }
    else if ("com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(action))
    {
    }
  }
}
