/*
 * Follows broadcasts from the audio service and mirrors them on the episode screen. A state change
 * for the shown track updates the buttons, seek bar and status, while a change for any other track
 * puts the controls back to idle. Position updates move the seek bar and save the position in the
 * cache, and a track change switches the screen to the new index.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21235_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast21235_Episode episode;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)){
			String statename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",0);
			AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");

			// All five checks must hold: player type 2, a playlist, a current item, the playlist's
			// current index equal to the shown index, and the same item. Otherwise the screen is
			// treated as not playing.
			if(playerType==2&&episode.playlist!=null&&currentItem!=null&&episode.playlist.getCurrentIndex()==episode.currentIndex&&currentItem.isSameAs(episode.playlist.getCurrentItem())){
				// valueOf throws IllegalArgumentException when the STATE extra is not a
				// PlayerState name.
				Podcast21235_Episode.applyPlayerState(episode,PlayerState.valueOf(statename));

				if(PlayerState.valueOf(statename)==PlayerState.Playing)
					episode.updateGotoMenuItem();
			} else {
				episode.resetProgress();
				Podcast21235_Episode.resetPlayButtons(episode);
				episode.startPulse();
			}
		} else {
			String fileName;
			if("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)){
				fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
				if(episode.isCurrentTrack(fileName)) {
					// The position is in milliseconds, the same unit as the seek bar maximum, so
					// 65000 puts the thumb at 65 s and is also saved as the resume point.
					int progress = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION",0);
					if(episode.getSeekBar()!=null){
						episode.seekBar.setProgress(progress);
						episode.setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					if(episode.audioCache!=null)
						episode.audioCache.setProgress(fileName, progress);
				}
			} else if("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				// nothing to update on this screen
			} else if("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)){
				int newIndex = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",-1);
				// A missing extra gives -1. Re-showing the index already on screen is skipped, so
				// the views are not rebuilt for no change.
				if(newIndex!=episode.currentIndex)
					Podcast21235_Episode.selectTrack(episode,newIndex);

			} else if("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)){
				// An error is shown only while the service is bound.
				if(episode.audioService!=null)
					Podcast21235_Episode.displayStatus(episode,CacheState.ERROR);
			}
		}
	}

	public Podcast21235_Episode$AudioServiceReceiver(
		Podcast21235_Episode episode) {
		super();
		this.episode=episode;
	}
}
