/*
 * Links Podcast21235 to the playback service. An empty service playlist is replaced by the
 * activity's, which is then set up for player type 2 and autoplay. A matching playlist is adopted
 * and also handed to the list adapter. A different playlist that is not empty is left as it is. A
 * restore that was pending is then run, and the options menu is always rebuilt.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
	final Podcast21235 podcast;

	PlaybackServiceConnection(Podcast21235 podcast) {
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		podcast.audioService = ((AudioService) binder.getService());
		podcast.serviceBound = true;
		Podcast21235.clearPending();
		if ((podcast.playlist != null) && (podcast.audioService != null)) {
			Playlist curPlaylist = podcast.audioService.getPlaylist();
			// Nothing in this branch checks the player state, unlike the episode screen, because
			// the service playlist here is empty.
			if ((curPlaylist == null) || (curPlaylist.size() == 0)) {
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService
						.setPlayerType(2);
				podcast.audioService.setAutoPlay(
						Podcast21235.getCurrentIndex());
			} else if (podcast.playlist.matches(curPlaylist)) {
				podcast.playlist = curPlaylist;
				podcast.audioService
						.setPlayerType(2);
				podcast.audioService.setAutoPlay(
						Podcast21235.getCurrentIndex());
				Podcast21235.getCurrentIndex();
				PodcastListAdapter adapter = (PodcastListAdapter) podcast
						.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(curPlaylist);
				}
			}
			Podcast21235.getCurrentIndex();
			Podcast21235.refreshAdapter(podcast);
			// Playback is restored before the queue, and only when the activity marked a restore
			// as pending.
			if (podcast.restorePending) {
				Podcast21235.restorePlayback(podcast);
				Podcast21235.restoreQueue(podcast);
			}
		}
		podcast.invalidateOptionsMenu();
	}

	/**
	 * Only the flag is cleared; audioService still points at the old service.
	 */
	public final void onServiceDisconnected(ComponentName className) {
		podcast.serviceBound = false;
	}
}
