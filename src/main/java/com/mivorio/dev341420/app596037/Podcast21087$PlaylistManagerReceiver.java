/*
 * Applies results from the playlist manager service to the Podcast21087 screen. A loaded or
 * expanded playlist is taken from the manager's static current playlist and given the screen's
 * repeat and shuffle modes. It is then passed to the audio service and the list, and to the player
 * as well when the player was on this screen's list. A failed load falls back to an expansion, and
 * both a finished expansion and an expansion error hide the refresh spinner.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21087$PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast21087 activity;

		public Podcast21087$PlaylistManagerReceiver(Podcast21087 podcast) {
			super();
			activity = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before activity.playlist is replaced, so matches() compares
				// against the old list. A player with no playlist also counts as playing this
				// list.
				final boolean thisListPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().matches(activity.playlist));
				// Both modes are read before the swap, so getShuffleMode returns the old
				// playlist's mode whenever one exists.
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				final Playlist newPlaylist = Podcast21087_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					activity.playlist = newPlaylist;
					// Every delivery resets repeat to the stored mode and shuffle to the screen's
					// mode.
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					// Only the LOADED branch saves the list back. The expand request already asks
					// the manager to save once it finishes expanding.
					activity.savePlaylist();
					if(thisListPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.setPlayerType(2);
					}
					// Rebuilds the options menu so that onPrepareOptionsMenu recomputes the
					// go-to-current-track item against the new list.
					activity.invalidateOptionsMenu();
				}
			}
			else if("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded triggers a fresh expansion, which
				// answers later with PLAYLIST_EXPANDED or ERROR.
				activity.expandPlaylist();
			}
			else if("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean thisListPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().matches(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				ShuffleMode shuffleMode = activity.getShuffleMode();
				final Playlist newPlaylist = Podcast21087_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setShuffleMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					if(thisListPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.setPlayerType(2);
					}
					activity.invalidateOptionsMenu();
				}
				activity.hideRefreshProgress();
			}
			else if("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.mivorio.dev341420.app596037.Podcast21087.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
