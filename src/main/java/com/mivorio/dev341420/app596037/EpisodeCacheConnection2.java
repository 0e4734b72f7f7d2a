/*
 * Links the episode screen to the playback service and reconciles the two playlists. The service's
 * playlist is replaced with the episode's when it is empty, or when it is a different playlist
 * that is not preparing, playing or paused. When the two playlists match, the episode adopts the
 * service's instance. Without an episode playlist, the episode takes the service's playlist only
 * when the player type is 2 and the playlist belongs to this class. Disconnect clears the flag and
 * the service reference.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection2 implements ServiceConnection {
	final Podcast21231_Episode episode;

	EpisodeCacheConnection2(Podcast21231_Episode episode) {
		this.episode = episode;
	}

	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		episode.audioService = ((AudioService) ((ServiceBinder) service)
				.getService());
		if (episode.audioService != null) {
			episode.serviceBound = true;
			episode.setupSeekBar();
			if (episode.playlist != null) {
				Playlist curPlaylist = episode.audioService.getPlaylist();
				// A null or empty service playlist is replaced with the episode's, and the player
				// type is set to 2.
				if ((curPlaylist == null) || (curPlaylist.size() == 0)) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService
							.setPlayerType(2);
				} else if (episode.playlist.matches(curPlaylist)) {
					// The episode takes the service's own instance, so both share the same current
					// index and state.
					episode.playlist = curPlaylist;
				} else if ((curPlaylist.getPlayerState() != PlayerState.Preparing)
						&& (curPlaylist.getPlayerState() != PlayerState.Playing)
						&& (curPlaylist.getPlayerState() != PlayerState.Paused)) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService
							.setPlayerType(2);
				}
				episode.invalidateOptionsMenu();
				// When the service is paused on the track this episode shows, and the items really
				// match, the progress timer is stopped.
				boolean samePlaylist = episode.audioService != null
						&& episode.playlist.getCurrentIndex() == episode.currentTrackIndex
						&& (episode.audioService.getState() == PlayerState.Paused);
				if (samePlaylist) {
					AudioItem current = episode.playlist.getCurrentItem();
					if (current != null) {
						AudioItem playing = episode.audioService
								.getCurrentItem();
						samePlaylist = current.isSameAs(playing);
						if (samePlaylist) {
							episode.stopProgressTimer();
						}
					}
				}
			} else {
				Playlist curPlaylist = episode.audioService.getPlaylist();
				if ((curPlaylist != null) && (curPlaylist.size() > 0)
						&& (episode.audioService.getPlayerType() == 2)) {
					String name = episode.getClass().getName();
					// Ownership holds if the class name equals the playlist's owner class name or
					// contains its source name.
					if ((name.equals(curPlaylist.getOwnerClassName()))
							|| (name
									.contains(curPlaylist.getSourceName()))) {
						episode.playlist = curPlaylist;
						Podcast21231_Episode
								.setCurrentIndex(
										episode,
										episode.playlist
												.getCurrentIndex());
					}
				}
			}
		}
	}

	public final void onServiceDisconnected(ComponentName className) {
		episode.serviceBound = false;
		episode.audioService = null;
	}
}
