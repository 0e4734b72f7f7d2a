/*
 * Reacts to audio cache service broadcasts on behalf of the podcast list screen that registers it
 * in onStart and unregisters it in onStop. Status changes and the finished load of this screen's
 * cache file redraw the list. A download, or an already-cached hit, for a URI in the current
 * playlist starts that track when the broadcast asked for autoplay. Deletions and errors surface
 * as toasts. The receiver reads and writes the screen's package-visible fields (playlist,
 * audioService, cacheCleanupTask) directly, on the main thread.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

// Receives the audio cache broadcasts
public class Podcast21231$AudioCacheServiceReceiver extends BroadcastReceiver {
   /**
    * Set once in the constructor; every branch goes through this reference rather than the Context
    * argument.
    */
   final Podcast21231 activity;
		
		public Podcast21231$AudioCacheServiceReceiver(Podcast21231 parent) {
  		super();
  		this.activity = parent;
  	}
  	
		@Override
		public void onReceive(Context context, Intent intent) {
			final Podcast21231 me = activity;
			final String action = intent.getAction();
			
			if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final BaseAdapter adapter = (BaseAdapter)me.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// A missing playlist and a URI the playlist does not hold both give -1, so
					// downloads started from other playlists are ignored here.
					final int which = me.playlist != null ? me.playlist.indexOfUri(url) : -1;
					if (which != -1) {
						if (intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false)) {
				    		if (me.audioService != null) {
				    			// The service gets this playlist before the PLAY intent is sent,
				    			// so the track index in that intent refers to the right list; when
				    			// the service is not bound yet, the intent alone carries the index
				    			// and player type 2.
				    			me.audioService.setPlaylist(me.playlist);
				        		me.audioService.setPlayerType(2);
				        		me.audioService.setAutoPlay(true);
				    		}
							Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, me, AudioService.class);
				    		playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", which);
				    		playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
				    		me.startService(playIntent);
					        // Binds the player service unless a bind is already bound or
					        // requested, so the screen gets its audioService reference after
					        // playback was started only by intent.
					        me.startPlayerService();
						}
					}
				}
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if (url != null && url.length() > 0 && me.playlist != null) {
					final int which = me.playlist.indexOfUri(url);
					if (which != -1) {
						// Only files from this screen's playlist produce the toast.
						Toast.makeText(me, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
				// Only the load of this screen's own cache file triggers cleanup and a redraw;
				// LOADED broadcasts for other files are dropped.
				if (fileName != null && fileName.equals("Podcast21231_cache.dat")) {
					if (me.cacheCleanupTask != null) {
						// The old task is cancelled before it is replaced, so the field holds only
						// the newest task, which onStop cancels in turn.
						me.cacheCleanupTask.cancel(true);
					}
					me.cacheCleanupTask = new CacheCleanupTask(me);
		            if (me.cacheCleanupTask != null) {
		            	me.cacheCleanupTask.execute(new Void[0]);
		            }
					final BaseAdapter adapter = (BaseAdapter)me.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
				// A missing or empty message shows no toast.
				String txt = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				if (txt != null && txt.length() > 0) {
					Toast.makeText(me, txt, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
