package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Podcast21087_Episode to the audio service and reconciles its playlist with the one the
 * service already holds.
 */
final class AudioServiceConnection2 implements ServiceConnection {
	final Podcast21087_Episode episode;

	AudioServiceConnection2(Podcast21087_Episode episode) {
		this.episode = episode;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		episode.audioService = (AudioService) ((ServiceBinder) service).getService();
		if (episode.audioService == null)
			return;
		episode.audioServiceBound = true;
		episode.updateProgress();
		if (episode.playlist != null) {
			Playlist curPlaylist = episode.audioService.getPlaylist();
			// A player with no playlist, or one that is idle on another list, takes this playlist.
			if (curPlaylist == null || curPlaylist.size() == 0) {
				episode.audioService.setPlaylist(episode.playlist);
				episode.audioService.setPlayerType(2);
			} else if (episode.playlist.matches(curPlaylist)) {
				episode.playlist = curPlaylist;
			} else if (curPlaylist.getPlayerState() != PlayerState.Preparing
					&& curPlaylist.getPlayerState() != PlayerState.Playing
					&& curPlaylist.getPlayerState() != PlayerState.Paused) {
				episode.audioService.setPlaylist(episode.playlist);
				episode.audioService.setPlayerType(2);
			}
			episode.invalidateOptionsMenu();
			// When the player is paused on the shown track, the time display blinks.
			if (episode.playlist.getCurrentIndex() == episode.trackIndex
					&& episode.audioService.getState() == PlayerState.Paused) {
				AudioItem current = episode.playlist.getCurrentItem();
				if (current != null && current.isSameAs(episode.audioService.getCurrentItem()))
					episode.pauseTimer();
			}
		} else {
			// With no playlist of its own, the screen adopts a non-empty service list of player
			// type 2 that belongs to this screen, and shows its current track.
			Playlist curPlaylist = episode.audioService.getPlaylist();
			if (curPlaylist != null && curPlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
				String name = episode.getClass().getName();
				if (name.equals(curPlaylist.getOwnerClassName()) || name.contains(curPlaylist.getSourceName())) {
					episode.playlist = curPlaylist;
					episode.showTrack(episode.playlist.getCurrentIndex());
				}
			}
		}
	}

	public final void onServiceDisconnected(ComponentName className) {
		episode.audioServiceBound = false;
		episode.audioService = null;
	}
}
