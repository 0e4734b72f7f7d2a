/*
 * Listens for audio player broadcasts and keeps the episode screen's play and pause buttons, seek
 * bar, time display and status text in step with the player. State changes are applied in detail
 * only when the player type is 2 and the player's current item is the track this screen shows;
 * otherwise the screen is reset to a not-playing look. Position changes move the seek bar and
 * store the position in the cache. A track change moves the screen to the new index through
 * showTrack.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21226_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast21226_Episode episode;
	
	public Podcast21226_Episode$AudioServiceReceiver(
			final Podcast21226_Episode episode) {
		this.episode = episode;
	}
	
    /** (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final android.content.Intent intent) {
		final String receiveAction = intent.getAction();

		if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(receiveAction)) {
			final String newState = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.STATE");
			final int playertype = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
			final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");		
			
			// All five conditions must hold: player type 2, a playlist, an item in the broadcast,
			// the playlist's current index equal to the shown track, and that item matching the
			// playlist's current item. If any fails, including a missing CURRENT_ITEM extra, the
			// reset branch below runs.
			if (playertype == 2 && episode.playlist!=null && currentItem!=null && episode.playlist.getCurrentIndex() == episode.trackIndex && currentItem.isSameAs(episode.playlist.getCurrentItem())){
				final PlayerState playerState = parsePlayerState(newState);
				// An absent or unknown state name stops here and leaves the screen unchanged.
				if (playerState == null) {
					return;
				}
					episode.updatePlayPauseButtons(playerState == PlayerState.Playing);
				
				if (playerState == PlayerState.Playing) {
				    	episode.updateSeekBar();
				    	episode.startFlashing();
						// resolveState uses the cache's recorded state for the URI and falls back
						// to PLAYING only when the cache is unbound or reports NONE.
						episode.setPlaybackStatus(episode.resolveState(
								episode.getCurrentUri(), CacheState.PLAYING));
				}
				else if (playerState == PlayerState.Paused) {
				    	episode.stopFlashing();
						// The paused branch makes the time display blink through stopFlashing.
						episode.setPlaybackStatus(CacheState.PAUSED);
				}
				else if (playerState == PlayerState.Stopped) {
					   episode.resetProgress();
				       episode.startFlashing();
						episode.setPlaybackStatus(episode.resolveState(
								episode.getCurrentUri(), CacheState.STOPPED));
				}
				else if (playerState == PlayerState.Preparing) {
				    	episode.startFlashing();
						
						// If track is streamable and not in the cache, show 'Buffering'
						if (episode.playlist != null) {
							final AudioItem currentTrack = episode.playlist.getItem(episode.trackIndex);
		 					if (currentTrack != null && currentTrack.isRemote()
		 							&& (episode.audioCache == null
		 								|| !episode.audioCache.isCached(currentTrack.getUri()))) {
		 						// Buffering is shown only for a remote track that is not yet
		 						// cached; a local or cached track keeps its previous status text.
		 						episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
				}
				
				if (playerState == PlayerState.Playing) {
					episode.updateGotoTrackItem();
				}
			}
			else {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
			    episode.startFlashing();
			}
		}
		else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(receiveAction)) {
			// Extract file location; use to determine if we've changed files since the last broadcast
			final String filePlaying = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
			// isCurrentUri rejects null and empty names, so a position broadcast without the FILE
			// extra is ignored.
			if (episode.isCurrentUri(filePlaying)) {
							
				// A missing position defaults to 0. The value is in milliseconds, the same unit as
				// the seek bar's max set by showTrack (duration times 1000).
				final int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);

				// Ensure seek bar and current time text are present
				if (episode.getSeekBar() != null) {
			    	episode.seekBar.setProgress(seekPosition);
			    	episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				if (episode.audioCache != null) {
				    episode.audioCache.setProgress(filePlaying, seekPosition);
				}
			}
		}
		else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receiveAction)) {
			// nothing to do
		}
		else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(receiveAction)) {
			int newTrackIndex = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", -1);
			// A missing extra gives -1. Equal indexes skip the redraw.
			if (newTrackIndex != episode.trackIndex) {
				episode.showTrack(newTrackIndex);
			}
		}
		else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(receiveAction)) {
			// The error status is shown only while the screen holds a bound audio service.
			if (episode.audioService != null) {
				episode.setPlaybackStatus(CacheState.ERROR);
			}
		}
	}

	/**
	 * Returns null for a null or unrecognised name instead of throwing, so the caller can ignore
	 * the broadcast.
	 */
	private static PlayerState parsePlayerState(final String name) {
		if (name == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}
}
