package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * The episode registers this receiver in onStart and unregisters it in onStop, so it only reacts
 * while the screen is started. It keeps the screen in a field so that the nested runnable can
 * reach it as well.
 */
public class Podcast21230_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast21230_Episode episode;

	public Podcast21230_Episode$AudioCacheServiceReceiver(Podcast21230_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();

		if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(intentAction)) {
			String cacheFile = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");

			// LOADED carries a file name, not a track URI. Only the podcast's own cache file, the
			// name onStop saves and the cache connection loads, refreshes the menu.
			if ((cacheFile != null) && (cacheFile.equals("Podcast21230_cache.dat"))) {
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			// A null or empty FROM_URI never matches, and a URI of any other track is ignored, so
			// downloads of other episodes leave this screen alone.
			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
				|| "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				// A fresh download and a file that was already cached end the same way: the
				// progress bar is hidden and the menu is recomputed, which swaps the download
				// items for delete.
				Podcast21230_Episode.hideDownloadProgress(episode);

				episode.updateMenuItems();

				// AUTOPLAY defaults to false when the extra is absent, so only a download started
				// with autoplay goes on to playback here.
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

					// The state is shown and stored before the PLAY intent goes out, so the status
					// line and the saved status read PLAYING while the player starts.
					// storeCacheStatus also saves the player's position when the audio service is
					// bound.
					Podcast21230_Episode.displayCacheState(episode, CacheState.PLAYING);
					Podcast21230_Episode.storeCacheStatus(episode, fromUri, CacheState.PLAYING);

					// The index is the screen's shown track, which the URI check above has tied to
					// fromUri.
					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
					Podcast21230_Episode.launchPlayer(episode, playIntent);
				} else {
					Podcast21230_Episode.displayCacheState(episode, CacheState.DOWNLOADED);
					Podcast21230_Episode.storeCacheStatus(episode, fromUri, CacheState.DOWNLOADED);
				}
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					// The handler is created with the activity, so the reset runs on the main
					// thread 4500 ms later. A screen without a handler keeps the deleted text.
					episode.handler.postDelayed(new StatusResetRunnable(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				Podcast21230_Episode.displayCacheState(episode, CacheState.CANCELLED);

				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");

				// A non-empty message from the service is shown through the error string. A
				// missing or empty one falls back to the generic ERROR label.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					Podcast21230_Episode.displayCacheState(episode, CacheState.ERROR);
				}

				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
			// STATUS_CHANGE names its track in the FILE extra rather than FROM_URI.
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				String statusString = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATUS");
				CacheState status = null;

				if (statusString != null) {
					// The STATUS extra must be the name of a CacheState constant. When it is
					// absent, status stays null and neither the text nor the menu changes.
					status = CacheState.valueOf(statusString);
				}

				if (status != null) {
					Podcast21230_Episode.displayCacheState(episode, status);
					episode.updateMenuItems();
				}
			}
		}
	}

	// Nested here because another family constructs a helper of the same name. Posted 4.5 s after
	// DELETED: the status line shows the player's state again, or the cache's status of the shown
	// track.
	static final class StatusResetRunnable implements Runnable {
		final Podcast21230_Episode$AudioCacheServiceReceiver receiver;

		StatusResetRunnable(Podcast21230_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		public final void run() {
			Podcast21230_Episode episode = receiver.episode;
			// Player state wins: while the player is playing or paused, that state is shown. Only
			// with no active player does the cache status of the shown track return. With neither
			// service bound, the deleted text stays, but the menu is still refreshed.
			if ((episode.audioService != null) && episode.audioService.isPlaying()) {
				Podcast21230_Episode.displayCacheState(episode, CacheState.PLAYING);
			} else if ((episode.audioService != null) && episode.audioService.isPaused()) {
				Podcast21230_Episode.displayCacheState(episode, CacheState.PAUSED);
			} else if (episode.audioCache != null) {
				Podcast21230_Episode.displayCacheState(episode, episode.audioCache.getStatus(episode.getCurrentFile()));
			}
			episode.updateMenuItems();
		}
	}
}
