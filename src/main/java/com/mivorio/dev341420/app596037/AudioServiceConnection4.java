package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Podcast21235_Episode to the audio service and reconciles its playlist with the one the
 * service already holds.
 */
final class AudioServiceConnection4 implements ServiceConnection {
	final Podcast21235_Episode episode;

	AudioServiceConnection4(Podcast21235_Episode episode) {
		this.episode = episode;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		episode.audioService = (AudioService) ((ServiceBinder) service).getService();
		if (episode.audioService == null)
			return;
		episode.serviceBound = true;
		episode.refreshSeekBar();
		Playlist curPlaylist = episode.audioService.getPlaylist();
		if (episode.playlist != null) {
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
			if (episode.playlist.getCurrentIndex() == episode.currentIndex
					&& episode.audioService.getState() == PlayerState.Paused) {
				AudioItem current = episode.playlist.getCurrentItem();
				if (current != null && current.isSameAs(episode.audioService.getCurrentItem()))
					episode.pausePulse();
			}
		} else if (curPlaylist != null && curPlaylist.size() > 0 && episode.audioService.getPlayerType() == 2) {
			// With no playlist of its own, the screen adopts the service's list when it belongs to
			// this screen, and shows its current track.
			String name = episode.getClass().getName();
			if (name.equals(curPlaylist.getOwnerClassName()) || name.contains(curPlaylist.getSourceName())) {
				episode.playlist = curPlaylist;
				Podcast21235_Episode.selectTrack(episode, curPlaylist.getCurrentIndex());
			}
		}
	}

	public final void onServiceDisconnected(ComponentName className) {
		episode.serviceBound = false;
		episode.audioService = null;
	}
}
