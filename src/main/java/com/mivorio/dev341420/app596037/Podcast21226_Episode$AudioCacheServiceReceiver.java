/*
 * Listens for audio cache broadcasts and applies each one to the episode screen it was built with,
 * acting only when the broadcast concerns the track that screen shows. Most branches read a URI
 * extra and compare it with episode.getCurrentUri(). They then set the status text through
 * setPlaybackStatus or setStatusText, and refresh the download, cancel and delete menu items
 * through updateMenuItems. A finished download either starts playback through the audio service or
 * marks the track as downloaded. In both cases the new state, with the player's position when
 * known, is written to the cache. The receiver keeps no state of its own and works directly on the
 * episode's package-visible fields.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21226_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * The screen whose views, cache and service references every branch reads and updates; it is
	 * set once in the constructor.
	 */
	final Podcast21226_Episode episode;
	public Podcast21226_Episode$AudioCacheServiceReceiver(
			final Podcast21226_Episode episode) {
		this.episode = episode;
	}
	
    /** (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final android.content.Intent intent) {
		final String receiveAction = intent.getAction();
		// The action constant is on the left of equals, so a null action matches no branch and the
		// broadcast is ignored.
		if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(receiveAction)) {
			// Check filename on receipt of this message; only care about this application
			String filename = intent.getStringExtra(
								"com.mivorio.dev341420.app596037.extra.FILENAME");
			// The loaded notice is acted on only for this podcast's cache file, the same name the
			// activity loads and saves; a missing name is ignored.
			if (filename != null && filename.equals("Podcast21226_cache.dat")) {
				episode.updateMenuItems();
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING".equals(receiveAction)) {
			// One track has started downloading. Update menu if track is current track
			final String fromUri = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.FROM_URI");
			// Empty URIs are rejected before comparing, because getCurrentUri returns an empty
			// string when no track is shown and an empty extra would otherwise match it.
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					// same as current URI
					episode.updateMenuItems();
				}
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(receiveAction) ||
				"com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(receiveAction)) {
			// A download was successfully completed.
			final String fromUri = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					
					// Remove the progress bar
					if (episode.downloadProgress == null) {
						// The bar is looked up once and kept in the shared field, which the file
						// downloader receiver also uses.
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					// Set download / cancel / delete options
					episode.updateMenuItems();
	
					// If called via 'Autoplay' option, play track immediately 
					final boolean autoPlay = 
						intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
					
					// AUTOPLAY defaults to false, so a broadcast without the extra takes the
					// download-only branch. ALREADY_IN_CACHE shares this path, so a cached track
					// with autoplay set also starts playing.
					if (autoPlay) {
						// Track ready to play
						final Intent play = new Intent(
								"com.mivorio.dev341420.app596037.audio.action.PLAY",
								null,
								episode.getApplicationContext(),
								AudioService.class);
						episode.setPlaybackStatus(CacheState.PLAYING);

						// The cache record is written only when both cache and playlist are
						// present; otherwise only the on-screen status changes.
						if (episode.audioCache != null && episode.playlist != null) {
							int currentSample = -1;
							if (episode.audioService != null) {
								currentSample = episode.audioService.getPosition();
							}
							// A value of -1 means no known position. It stays -1 when the audio
							// service is unbound, and then only the status is stored, so a saved
							// position is not replaced. With the service at 42000, this calls
							// setProgressAndStatus(uri, 42000, PLAYING).
							if (currentSample != -1) {
								episode.audioCache.setProgressAndStatus(fromUri, currentSample, CacheState.PLAYING);
							}
							else {
								episode.audioCache.setStatus(fromUri, CacheState.PLAYING);
							}
						}
						// These are the same track index and player type 2 extras that
						// startPlayback sends, so the service plays the shown track in the same
						// player.
						play.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", episode.trackIndex);
						play.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
						// startAudioService binds the service if it is not bound yet; otherwise it
						// refreshes the seek bar.
						episode.startAudioService(play);
					}
					else {
						// This download was triggered by "Download" (no auto-play after download complete)
						episode.setPlaybackStatus(CacheState.DOWNLOADED);
						
						if (episode.audioCache != null && episode.playlist != null) {
							int currentSample = -1;
							if (episode.audioService != null) {
								currentSample = episode.audioService.getPosition();
							}
							// Uses the same position rule as the autoplay branch, with DOWNLOADED
							// stored as the status.
							if (currentSample != -1) {
								episode.audioCache.setProgressAndStatus(fromUri, currentSample, CacheState.DOWNLOADED);
							}
							else {
								episode.audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}			
		}
		else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(receiveAction)) {
			// A downloaded track has been deleted
			final String fromUri = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					// The deleted notice replaces the status text, and a StatusClearRunnable given
					// this receiver is posted to the activity's handler to run 4500 ms later.
					episode.setStatusText(context.getString(R.string.status_deleted));
			    	if (episode.handler != null) {
			    		Runnable clearStatus = new StatusClearRunnable(this);	    		
			    		episode.handler.postDelayed(clearStatus, 
			    				4500);
			    	}

					Toast.makeText(
							episode, 
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(receiveAction)) {
			// A queued or downloading track has been cancelled
			final String fromUri = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					episode.setPlaybackStatus(CacheState.CANCELLED);

					// Set download / cancel / delete options
					episode.updateMenuItems();
				}
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(receiveAction)) {
			final String fromUri = intent.getStringExtra(
					"com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					// Show error message if specified
					final String errorMessage = intent.getStringExtra(
							"com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
					// A non-empty error message is shown in place of the ERROR label; in both
					// cases the menu items are refreshed afterwards.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(
								context.getString(R.string.error_message,
								errorMessage));
					}
					else {
						episode.setPlaybackStatus(CacheState.ERROR);
					}
						
					// Set download / cancel / delete options				
					episode.updateMenuItems();
				}
			}
		}
		else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(receiveAction)) {
			// Unlike the other cache broadcasts, this one carries the track URI in the FILE extra
			// rather than FROM_URI.
			final String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					final String newStatusName = 
						intent.getStringExtra(
								"com.mivorio.dev341420.app596037.extra.STATUS");
					if (newStatusName != null) {
						final CacheState newStatus;
						try {
							// The status arrives as an enum constant name. An unknown name makes
							// valueOf throw, and the broadcast is then dropped without touching
							// the screen. A null name never gets here because of the check above.
							newStatus = CacheState.valueOf(newStatusName);
						}
						catch (IllegalArgumentException e) {
							return;
						}
						episode.setPlaybackStatus(newStatus);
					
						// Set download / cancel / delete options				
						episode.updateMenuItems();		
					}
				}
			}
		}
	}
}
