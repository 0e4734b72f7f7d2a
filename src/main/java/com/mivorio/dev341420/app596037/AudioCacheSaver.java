/*
 * Runs on the IntentService worker thread and turns one save request into a broadcast.
 */
package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map as JSON to the app-private file FILENAME, then broadcasts
 * AudioCacheSaver SAVED or ERROR with the FILENAME.
 */
public final class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.AUDIO_CACHE");
		// Starts as ERROR, so a missing extra or any caught failure reports ERROR.
		String result = "ERROR";
		if (fileName != null && cache != null) {
			try {
				// MODE_PRIVATE replaces the earlier content of the file.
				OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(cache.toJson().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				// Set only after close returns, so a failing close also reports ERROR.
				result = "SAVED";
			}
			catch (IOException e) {
			}
			catch (JSONException e) {
			}
		}
		Intent done = new Intent("com.mivorio.dev341420.app596037.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		// The name is sent back even when it is null, so a receiver can tell which save finished.
		done.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
