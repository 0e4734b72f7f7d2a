/*
 * Applies the results of the AudioCacheLoader service to the AudioCacheService it holds. A result
 * counts only when its FILENAME matches the service's loadingFileName, so a late result for a file
 * no longer being loaded is dropped. A LOADED result replaces the service's cache with the map
 * carried in the intent. Every accepted outcome sends a broadcast and clears the loading state.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Audio cache loader receiver
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev341420.app596037.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			// Example: with loadingFileName "b.dat", a LOADED result for "a.dat" changes nothing.
			if (filename != null && filename.equals(service.loadingFileName)) {
				//Load complete, take cache object
				service.loadedFileName = filename;
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.AUDIO_CACHE");
				
				if (filename.equals(service.pendingFileName)) service.pendingFileName = "";
				
				// The new map gets its listener here, since the map that onCreate attached a
				// listener to is no longer the one in use.
				service.cache.setListener(new LoaderCacheListener(this));
				
				//Complete
				service.broadcastLoaded(filename);
				// Clearing loadingFileName lets loadCache accept this name again, because its
				// guard skips any name equal to it.
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFileName)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		}
	}
}
