/*
 * Receives the result broadcasts of SetRingtoneService, which setAsSound starts; both the success
 * and the error action are matched without changing the screen.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21225$SetRingtoneReceiver extends BroadcastReceiver
{
   /**
    * The screen this receiver was registered for in onStart.
    */
   final Podcast21225 activity;

   public Podcast21225$SetRingtoneReceiver( Podcast21225 activity )
   {
      this.activity = activity;
   }


   @Override
   public void onReceive( Context context, Intent intent )
   {
      String act = intent.getAction();
      if( "com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET".equals(act))
      {
      }
      else if( "com.mivorio.dev341420.app596037.SetRingtoneService.ERROR".equals(act))
      {
      }
   }
}
