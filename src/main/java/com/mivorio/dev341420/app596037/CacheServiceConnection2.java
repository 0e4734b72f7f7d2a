package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Podcast21235_Episode to the cache service, loads the podcast's cache file and shows the
 * shown track's status and saved position.
 */
final class CacheServiceConnection2 implements ServiceConnection {
	final Podcast21235_Episode episode;

	CacheServiceConnection2(Podcast21235_Episode episode) {
		this.episode = episode;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
		episode.cacheBound = true;
		if (episode.audioCache == null)
			return;
		// The same cache file as the list screen's.
		episode.audioCache.loadCache("Podcast21235_cache.dat");
		if (episode.playlist != null) {
			AudioItem item = episode.playlist.getItem(episode.currentIndex);
			if (item != null) {
				String url = item.getUri();
				episode.refreshStatus(url);
				// Saved progress is shown unless the player is on this exact track, whose live
				// position drives the display.
				boolean onTrack = episode.audioService != null
						&& episode.playlist.containsUrl(episode.audioService.getCurrentUrl())
						&& episode.audioService.getTrackIndex() == episode.currentIndex;
				if (!onTrack)
					episode.updateProgressFromCache(url);
			}
		}
		episode.updateMenuItems();
	}

	public final void onServiceDisconnected(ComponentName className) {
		episode.cacheBound = false;
		episode.audioCache = null;
	}
}
