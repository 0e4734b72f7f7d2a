/*
 * Applies the results of the AudioCacheSaver service to the AudioCacheService it holds, then runs
 * any load that was queued behind the save. A result counts only when its FILENAME matches
 * savingFileName. Saved, cancelled and error outcomes each send a broadcast, clear the saving
 * state and start the pending load. So a file switch asked for through requestPlay still goes
 * ahead when saving the old file was cancelled or failed.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Audio cache saver receiver
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev341420.app596037.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastSaved(filename);
				//Release saver & load
				service.saving = false;
				// The saving state is reset before the pending load starts, so the service is
				// ready to take the next save request.
				service.savingFileName = "";
				
				//Load pending
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// Example: requestPlay("b.dat") with "a.dat" loaded set pendingFileName to
					// "b.dat" and saved "a.dat"; this result for "a.dat" now loads "b.dat".
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastCancelled(filename);
				//Release saver & load
				service.saving = false;
				service.savingFileName = "";
				
				//Load pending
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// Same hand-off as after a successful save: the pending file loads even though
					// the save was cancelled.
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFileName)) {
				service.broadcastError();
				//Release saver & load
				service.saving = false;
				service.savingFileName = "";
				
				//Load pending
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// Same hand-off again: an error in the save does not block the queued load.
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}
	}
}
