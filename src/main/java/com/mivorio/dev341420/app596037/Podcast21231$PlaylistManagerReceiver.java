/*
 * Applies playlist manager results to the podcast list screen. A loaded or expanded playlist
 * replaces the screen's playlist, takes the stored repeat mode and the current shuffle mode, is
 * synced to the audio service and redrawn. A failed load falls back to expanding the playlist from
 * resources, and an expansion error stops the refresh spinner. After a load the playlist is saved
 * back through the manager; after an expansion it is not saved here.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the playlist manager broadcasts
public class Podcast21231$PlaylistManagerReceiver extends BroadcastReceiver {
   final Podcast21231 activity;
    	
    	public Podcast21231$PlaylistManagerReceiver(Podcast21231 parent) {
    		super();
    		this.activity = parent;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	        if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Evaluated before the screen's playlist is replaced, so it tells whether the
	            // service held no playlist or one matching the old list; only in that case is the
	            // service re-pointed below.
	            final boolean isAudioServiceSyncedToPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
	            
	    		// A loaded playlist takes the stored repeat mode and keeps the current shuffle
	    		// mode.
	    		RepeatMode repeatMode = activity.getRepeatMode();
	    		ShuffleMode shuffleMode = activity.currentShuffleMode();
	    		
		    	// The manager hands its result over through static state rather than the intent;
		    	// null leaves the screen's playlist and list unchanged.
		    	Playlist pl = Podcast21231_PlaylistManager.getCurrentPlaylist();
	    		if (pl != null) {
	                activity.playlist = pl;
		    	  	activity.playlist.setRepeatMode(repeatMode);
		    	  	activity.playlist.setShuffleMode(shuffleMode);
		    	  	// Lets the service keep its current track and player state when its playlist
		    	  	// matches the new one.
		    	  	activity.syncServicePlaylist(activity.playlist);
		            activity.refreshList(activity.getListView());
		            // savePlaylist also sets the manager's current playlist to this one before the
		            // save request.
		            activity.savePlaylist();
		            if (isAudioServiceSyncedToPlaylist) {
		                activity.audioService.setPlaylist(activity.playlist);
		        		activity.audioService.setPlayerType(2);
		            }
		            activity.invalidateOptionsMenu();
		    	}
	        } else if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// Not loaded, so expand it
	        	activity.expandPlaylist();
	        } else if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Only sync audio service with playlist if they match
		        final boolean isAudioServiceSyncedToPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
	            
	    		RepeatMode repeatMode = activity.getRepeatMode();
	    		ShuffleMode shuffleMode = activity.currentShuffleMode();
	    		
		    	Playlist pl = Podcast21231_PlaylistManager.getCurrentPlaylist();
	    		if (pl != null) {
	                activity.playlist = pl;
		    	  	activity.playlist.setRepeatMode(repeatMode);
		    	  	activity.playlist.setShuffleMode(shuffleMode);
		    	  	activity.syncServicePlaylist(activity.playlist);
	                activity.refreshList(activity.getListView());
	                if (isAudioServiceSyncedToPlaylist) {
	                    activity.audioService.setPlaylist(activity.playlist);
	                	activity.audioService.setPlayerType(2);
	                }
	                activity.invalidateOptionsMenu();
	    		}
		    	// Runs even when no playlist arrived, so the spinner started by expandPlaylist
		    	// stops in both cases.
		    	activity.hideRefreshProgress();
	        } else if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// Nothing to do
	        } else if ("com.mivorio.dev341420.app596037.Podcast21231.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	final String status = intent.getStringExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.STATUS");
		    	if (status != null) {
			    	// valueOf throws IllegalArgumentException when the extra is not the name of a
			    	// PlaylistStatus constant; only ERROR_EXPANDING changes anything.
			    	final PlaylistStatus num = PlaylistStatus.valueOf(status);
			    	switch(num) {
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
