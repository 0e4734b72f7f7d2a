/*
 * Turns the audio cache service's broadcasts into updates on the episode screen it was built with.
 * onReceive branches on the intent action. Most branches act only when the URL in the broadcast
 * equals the episode's getCurrentUrl(), so events for other tracks are ignored. Depending on the
 * event, it refreshes the status text, the download progress bar and the download menu items. A
 * finished or already-cached download either starts playback through a PLAY intent or records
 * DOWNLOADED in the cache. It reads and writes the episode's package-visible fields directly, so
 * it relies on the episode having bound its services and looked up its views.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21228_Episode$AudioCacheServiceReceiver extends
		BroadcastReceiver {

	/**
	 * Activity that every branch updates; it is set once by the constructor and owns the views,
	 * service references and handler used below.
	 */
	final Podcast21228_Episode episode;

	public Podcast21228_Episode$AudioCacheServiceReceiver(Podcast21228_Episode episode) {
		super();
		this.episode = episode;
	}

	/**
	 * The action picks one branch; an action that matches none of them is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED is matched by file name, not by URL: only a load of "Podcast21228_cache.dat", the
		// file onStop saves to, refreshes the menu items.
		if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			if (filename != null) {
				if (filename.equals("Podcast21228_cache.dat")) {
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			// A null or empty FROM_URI is dropped. getCurrentUrl() returns "" when no track is
			// shown, and this length check keeps an empty extra from matching that.
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED"
				.equals(action)
				|| "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE"
						.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					// The progress bar is looked up once and kept in the episode field; it stays
					// null if the layout has no R.id.download_progress, hence the second check.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateDownloadMenuItems();

					// AUTOPLAY set to true plays the finished download at once; when it is false
					// or missing, the track is only marked DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra(
							"com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent playIntent = new Intent(
								"com.mivorio.dev341420.app596037.audio.action.PLAY", null,
								episode.getApplicationContext(), AudioService.class);
						episode.showStatus(CacheState.PLAYING);
						if (fromUri != null && episode.audioCache != null
								&& episode.playlist != null) {
							// -1 means no position is known. When the player is bound, its
							// position is saved together with the status; otherwise only the
							// status changes.
							int currentTime = -1;
							if (episode.audioService != null) {
								currentTime = episode.audioService.getPosition();
							}
							if (currentTime != -1) {
								episode.audioCache.setProgressAndStatus(
										fromUri, currentTime, CacheState.PLAYING);
							} else {
								episode.audioCache.setStatus(fromUri, CacheState.PLAYING);
							}
						}
						playIntent.putExtra(
								"com.mivorio.dev341420.app596037.extra.TRACK_INDEX",
								episode.currentTrackIndex);
						playIntent.putExtra(
								"com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
								2);
						// Goes through the episode so the player is bound if it is not yet, or its
						// controls are refreshed if it is.
						episode.startPlayerService(playIntent);
					} else {
						episode.showStatus(CacheState.DOWNLOADED);
						if (fromUri != null && episode.audioCache != null
								&& episode.playlist != null) {
							int currentTime = -1;
							if (episode.audioService != null) {
								currentTime = episode.audioService.getPosition();
							}
							if (currentTime != -1) {
								episode.audioCache
										.setProgressAndStatus(fromUri,
												currentTime,
												CacheState.DOWNLOADED);
							} else {
								episode.audioCache.setStatus(fromUri,
										CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					episode.setStatusText(context
							.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// The deleted text stays until a ReceiverStateUpdater built with this
						// receiver runs on the episode's handler 4500 ms later.
						episode.handler.postDelayed(new ReceiverStateUpdater(this), 4500);
					}
					Toast.makeText(episode,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					episode.showStatus(CacheState.CANCELLED);
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the R.string.error_message
					// format; otherwise the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(context.getString(
								R.string.error_message, errorMessage));
					} else {
						episode.showStatus(CacheState.ERROR);
					}
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE"
				.equals(action)) {
			// STATUS_CHANGE carries the track URL in FILE, not FROM_URI.
			String filename = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
			if (filename != null && filename.length() > 0) {
				if (filename.equals(episode.getCurrentUrl())) {
					String stateName = intent
							.getStringExtra("com.mivorio.dev341420.app596037.extra.STATUS");
					if (stateName != null) {
						// STATUS must be the exact name of a CacheState constant; valueOf throws
						// IllegalArgumentException for any other name.
						CacheState status = CacheState.valueOf(stateName);
						episode.showStatus(status);
						episode.updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
