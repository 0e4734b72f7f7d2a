/*
 * Mirrors the audio service's broadcasts onto the episode screen. Player state changes toggle
 * play/pause, the seek bar, the ticker and the status text; position updates move the seek bar and
 * are saved to the cache service; track changes show the new track. A state change is applied in
 * full only when it comes from player type 2 and the playlist's current index and item are the
 * ones shown. Any other state change resets the seek bar and shows the play button.
 * NOW_PLAYING_TEXT_CHANGED is registered but has no effect here.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21231_Episode$AudioServiceReceiver extends BroadcastReceiver {
   final Podcast21231_Episode episode;

   public Podcast21231_Episode$AudioServiceReceiver(Podcast21231_Episode episode) {
      this.episode = episode;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
         String stateName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
         int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
         AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");
         // All five conditions must hold. For example, a broadcast while the playlist is on track
         // 4 and track 2 is shown fails the index test and takes the reset branch below.
         if (playerType == 2 && this.episode.playlist != null && currentItem != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrackIndex && currentItem.isSameAs(this.episode.playlist.getCurrentItem())) {
            // stateName must name a PlayerState constant; it is parsed a second time further down.
            PlayerState state = PlayerState.valueOf(stateName);
            boolean playing;
            if (state == PlayerState.Playing) {
               playing = true;
            } else {
               playing = false;
            }

            this.episode.setPlayPauseVisible(playing);
            if (state == PlayerState.Playing) {
               this.episode.setupSeekBar();
               this.episode.startProgressTimer();
               // resolveStatus prefers the cache's own state, so a downloaded track shows
               // DOWNLOADED rather than PLAYING.
               this.episode.setStatus(this.episode.resolveStatus(this.episode.getCurrentUri(), CacheState.PLAYING));
            } else if (state == PlayerState.Paused) {
               this.episode.stopProgressTimer();
               this.episode.setStatus(CacheState.PAUSED);
            } else if (state == PlayerState.Stopped) {
               this.episode.resetSeekBar();
               this.episode.startProgressTimer();
               this.episode.setStatus(this.episode.resolveStatus(this.episode.getCurrentUri(), CacheState.STOPPED));
            } else if (state == PlayerState.Preparing) {
               this.episode.startProgressTimer();
               if (this.episode.playlist != null) {
                  AudioItem item = this.episode.playlist.getItem(this.episode.currentTrackIndex);
                  // Buffering text appears only for remote items that are not cached, or when the
                  // cache service is unbound and caching can't be checked.
                  if (item != null && item.isRemote() && (this.episode.cacheService == null || !this.episode.cacheService.isCached(item.getUri()))) {
                     this.episode.setStatusText(this.episode.getString(R.string.buffering));
                  }
               }
            }

            // The go-to-current-track menu item is refreshed only when the new state is Playing.
            if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
               this.episode.updateGotoItem();
            }
         } else {
            this.episode.resetSeekBar();
            this.episode.setPlayPauseVisible(false);
            this.episode.startProgressTimer();
         }
      } else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
         String file = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
         if (this.episode.isCurrentFile(file)) {
            int position = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
            if (this.episode.getSeekBar() != null) {
               // getSeekBar may fill the field, which is then used directly. The position is in
               // milliseconds, the same unit setupSeekBar takes from the player.
               this.episode.seekBar.setProgress(position);
               this.episode.setCurrentTime(TimeFormatter.formatMillis(position));
            }

            if (this.episode.cacheService != null) {
               // The position is stored per file, so setupSeekBar and updateProgress can restore
               // it when the player is not on this track.
               this.episode.cacheService.setProgress(file, position);
            }
         }
      } else if (!"com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", -1);
            // A repeat of the shown index is skipped; a missing extra yields -1.
            if (trackIndex != this.episode.currentTrackIndex) {
               this.episode.showTrack(trackIndex);
            }
         } else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
            this.episode.setStatus(CacheState.ERROR);
         }
      }

   }
}
