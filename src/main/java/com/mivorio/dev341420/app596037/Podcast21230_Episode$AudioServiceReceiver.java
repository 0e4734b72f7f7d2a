/*
 * Turns the audio service's broadcasts into updates of the episode screen. A state change is
 * applied in full only when the service, with player type 2, plays the very item the screen shows;
 * otherwise the screen falls back to a play button and a zeroed bar. Position broadcasts move the
 * bar and the saved position of the shown file, and a track change loads the service's new track.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21230_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast21230_Episode episode;

	public Podcast21230_Episode$AudioServiceReceiver(Podcast21230_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();

		if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(intentAction)) {
			String state = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
			AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");
			// All of these checks must hold. The item extra must be present. The playlist's
			// current index must equal the shown track. The service's item must be the playlist's
			// current item.
			if ((playerType == 2) && (episode.playlist != null) && (item != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack) && (item.isSameAs(episode.playlist.getCurrentItem()))) {
				// The STATE extra must name a PlayerState constant. Reaching Playing also
				// re-evaluates the go-to-track menu item.
				Podcast21230_Episode.applyPlayerState(episode, PlayerState.valueOf(state));
				if (PlayerState.valueOf(state) == PlayerState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				episode.resetProgress();
				Podcast21230_Episode.showPlayButton(episode);
				episode.startTicker();
			}
		} else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(intentAction)) {
			String file = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
			// isCurrentFile rejects null and empty names, so only the shown file moves the bar and
			// updates its saved position.
			boolean isCurrent = episode.isCurrentFile(file);
			if (isCurrent) {
				int position = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
				// The position is in milliseconds, the same unit as the bar's maximum.
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}

				if (episode.audioCache != null) {
					episode.audioCache.setProgress(file, position);
				}
			}
		} else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
			// nothing to update
		} else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(intentAction)) {
			// The index defaults to -1 when the extra is absent. The track is reloaded only when
			// the index differs from the shown one.
			int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", -1);

			if (trackIndex != episode.currentTrack) {
				Podcast21230_Episode.showTrack(episode, trackIndex);
			}
		} else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(intentAction)) {
			// The error text is shown only while the service is bound to this screen.
			if (episode.audioService != null) {
				Podcast21230_Episode.displayCacheState(episode, CacheState.ERROR);
			}
		}
	}
}
