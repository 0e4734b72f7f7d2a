package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME written by AudioCacheSaver and broadcasts AudioCacheLoader
 * LOADED with the FILENAME and the AUDIO_CACHE map. A file that does not exist yet (first run)
 * loads as an empty map; an unreadable one broadcasts ERROR with the FILENAME.
 */
public final class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
		AudioCacheMap cache = null;
		if (fileName != null) {
			try {
				InputStream in = openFileInput(fileName);
				try {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) text.write(buffer, 0, n);
					cache = AudioCacheMap.fromJson(text.toString("UTF-8"));
				}
				finally {
					in.close();
				}
			}
			catch (FileNotFoundException e) {
				cache = new AudioCacheMap();
			}
			catch (IOException e) {
			}
			catch (JSONException e) {
			}
			catch (IllegalArgumentException e) {
				// An unknown state name
			}
		}
		Intent done = new Intent("com.mivorio.dev341420.app596037.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.setPackage(getPackageName());
		done.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", fileName);
		if (cache != null) done.putExtra("com.mivorio.dev341420.app596037.extra.AUDIO_CACHE", cache);
		sendBroadcast(done);
	}
}
