/*
 * Keeps the episode screen in step with broadcasts from the player service. A state change is
 * applied only when it comes from player type 2 and the player's current item is the track this
 * screen shows; otherwise the screen falls back to its not-playing look. Position broadcasts move
 * the seek bar and store the position in the cache. Track changes load the new track into the
 * screen, and errors show an error status while the player is bound.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21228_Episode$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Activity that every branch reads and updates; it is set once by the constructor.
	 */
	final Podcast21228_Episode episode;

	public Podcast21228_Episode$AudioServiceReceiver(Podcast21228_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
			int playerType = intent.getIntExtra(
					"com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
			AudioItem item = intent
					.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");
			// All five conditions must hold. For example, if the player is on track 3 and the
			// screen shows track 5, the else branch resets the seek bar and shows the play button.
			if (playerType == 2
					&& episode.playlist != null
					&& item != null
					&& episode.playlist.getCurrentIndex() == episode.currentTrackIndex
					&& item.isSameAs(episode.playlist.getCurrentItem())) {
				// STATE must name a PlayerState constant; valueOf throws for a null or unknown
				// name.
				PlayerState playerState = PlayerState.valueOf(stateName);
				episode
						.setPlayingButtons(playerState == PlayerState.Playing);
				if (playerState == PlayerState.Playing) {
					episode.updatePlaybackControls();
					episode.startLoadingAnimation();
					// resolveStatus prefers the cache's own state, so a track the cache marks
					// DOWNLOADED keeps that label instead of PLAYING.
					episode.showStatus(episode
							.resolveStatus(episode.getCurrentUrl(),
									CacheState.PLAYING));
				} else if (playerState == PlayerState.Paused) {
					episode.pauseLoadingAnimation();
					episode.showStatus(CacheState.PAUSED);
				} else if (playerState == PlayerState.Stopped) {
					episode.resetProgress();
					episode.startLoadingAnimation();
					episode.showStatus(episode
							.resolveStatus(episode.getCurrentUrl(),
									CacheState.STOPPED));
				} else if (playerState == PlayerState.Preparing) {
					episode.startLoadingAnimation();
					if (episode.playlist != null) {
						AudioItem itemToCheck = episode.playlist
								.getItem(episode.currentTrackIndex);
						if (itemToCheck != null) {
							// Buffering is shown only for remote items with no bound cache or not
							// yet cached; local and cached items keep the status that showStatus
							// last set.
							if (itemToCheck.isRemote()) {
								if (episode.audioCache == null
										|| !episode.audioCache.isCached(itemToCheck
												.getUri())) {
									episode.setStatusText(episode
											.getString(R.string.buffering));
								}
							}
						}
					}
				}
				// After the controls are updated, the goto-current-track menu item is refreshed
				// for a Playing state.
				if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
					episode.updateGotoMenuItem();
				}
			} else {
				episode.resetProgress();
				episode.setPlayingButtons(false);
				episode.startLoadingAnimation();
			}
		} else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
			// isCurrentUrl rejects null and empty names, so a position for another track neither
			// moves the seek bar nor gets saved.
			if (episode.isCurrentUrl(filename)) {
				int seekPosition = intent
						.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					// getSeekBar() caches the lookup in seekBar, so the direct field access that
					// follows reads the same non-null view.
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTimeText(TimeFormatter
							.formatMillis(seekPosition));
				}
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(filename, seekPosition);
				}
			}
		} else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			// nothing to update on this screen
		} else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra(
					"com.mivorio.dev341420.app596037.extra.TRACK_INDEX", -1);
			if (trackIndex != episode.currentTrackIndex) {
				// An index equal to the shown track is skipped so the screen is not reloaded;
				// loadTrack changes nothing when the playlist has no item at that index.
				episode.loadTrack(trackIndex);
			}
		} else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
			// Errors are shown only while the player service is bound.
			if (episode.audioService != null) {
				episode.showStatus(CacheState.ERROR);
			}
		}
	}
}
