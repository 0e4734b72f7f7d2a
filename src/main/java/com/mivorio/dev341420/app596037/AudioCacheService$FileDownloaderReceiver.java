/*
 * Copies the FileDownloader's progress broadcasts into the service's cache entries and forwards
 * them under the AudioCache actions. Each branch first checks that FROM_URI is non-empty and
 * already present in the cache, so it ignores downloads the cache has no entry for. Downloading
 * and downloaded results update the entry and send a broadcast with the target path. A cancel only
 * sets the status, and an error sets the status before reporting.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//File download receiver
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
				String path = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.TO_PATH");
				// The status changes before the broadcast goes out, so a receiver that queries the
				// service sees DOWNLOADING.
				service.cache.setStatus(uri, CacheState.DOWNLOADING);
				service.broadcastDownloading(uri, path);
			}
		}
		if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
				String path = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.TO_PATH");
				// The entry is marked cached before its status changes, so isCached already holds
				// when the DOWNLOADED broadcast goes out. AUTOPLAY defaults to false when the
				// extra is absent.
				service.cache.setCached(uri, true);
				service.cache.setStatus(uri, CacheState.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
				service.broadcastDownloaded(uri, path, autoPlay);
			}
		}
		else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
				// Only the status changes here; no AudioCache broadcast is sent for a cancelled
				// download.
				service.cache.setStatus(uri, CacheState.CANCELLED);
			}
		}
		else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && service.cache.contains(uri)) {
				service.cache.setStatus(uri, CacheState.ERROR);
				String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				// With a message, the uri goes out in FROM_URI and FILE with the ERROR_MESSAGE.
				// Without one, a plain error with an empty FILE is sent.
				if (message != null && message.length() > 0) service.broadcastErrorMessage(uri, message);
				else service.broadcastError();
			}
		}
	}
}
