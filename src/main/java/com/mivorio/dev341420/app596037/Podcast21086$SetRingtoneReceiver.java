/*
 * Listens for the ringtone service's success and error broadcasts while the list screen is
 * started; onReceive only reads and compares the action and changes nothing.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21086$SetRingtoneReceiver extends BroadcastReceiver
{
  final Podcast21086 podcast;

  public Podcast21086$SetRingtoneReceiver(Podcast21086 podcast)
  {
    super();
    this.podcast = podcast;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      "com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(action);
    }
  }
}
