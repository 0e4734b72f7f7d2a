/*
 * Handles broadcasts from the audio cache service for the Podcast21087 screen it is built with. It
 * reads and writes that screen's package-private fields directly, so it does its work while the
 * screen has it registered, between onStart and onStop. Status changes redraw the list. A finished
 * or already-cached download of an item in the current playlist starts playback when the broadcast
 * asks for autoplay. Deleting a listed item shows a notice, loading this feed's cache file
 * restarts the background cache pass, and error broadcasts show their message.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.mivorio.dev341420.app596037.Podcast21087.CacheLoadTask;

public class Podcast21087$AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * The screen whose list, playlist and services this receiver reads and updates; it is set
		 * once in the constructor.
		 */
		final Podcast21087 activity;

		public Podcast21087$AudioCacheServiceReceiver(Podcast21087 podcast) {
			super();
			activity = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The adapter is null until the first playlist reaches the list, so status changes
				// that arrive before then are dropped.
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if(filename != null && filename.length() > 0) {
					// The index stays -1 when no playlist is loaded or the URI is not in it, so
					// downloads of unlisted items are ignored.
					int index = -1;
					if(activity.playlist != null) {
						index = activity.playlist.indexOfUri(filename);
					}
					if(index != -1) {
						// A missing extra counts as false, so the download then only changes state
						// and no playback starts here.
						final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
						if(autoplay) {
							// When the player is bound, it gets the playlist, player type 2 and
							// autoplay before the PLAY intent arrives. The intent is sent even
							// when the player is unbound, and startPlaybackService then binds if
							// no bind is already in progress.
							if(activity.audioService != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.setPlayerType(2);
								activity.audioService.setAutoPlay(true);
							}
							final Intent serviceIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, activity, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
							activity.startService(serviceIntent);
							activity.startPlaybackService();
						}
					}
				}
			}
			else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if(filename != null && filename.length() > 0) {
					int index = -1;
					if(activity.playlist != null) {
						index = activity.playlist.indexOfUri(filename);
					}
					if(index != -1) {
						Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
				// Only this feed's cache file triggers a resync; loads of any other file name are
				// ignored.
				if(filename != null && filename.equals("Podcast21087_cache.dat")) {
					// The earlier pass is cancelled so it stops at its next per-item check and its
					// result is dropped in onPostExecute. The new task is stored so that onStop
					// can cancel it.
					if(activity.cacheSyncTask != null) {
						activity.cacheSyncTask.cancel(true);
					}
					activity.cacheSyncTask = new CacheLoadTask(activity);
					if(activity.cacheSyncTask != null) {
						activity.cacheSyncTask.execute();
					}
					final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				// An empty or missing message shows no toast.
				if(errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
