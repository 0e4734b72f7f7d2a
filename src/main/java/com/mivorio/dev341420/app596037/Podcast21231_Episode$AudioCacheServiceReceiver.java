/*
 * Reacts to broadcasts from the audio cache service for the episode screen it was built with, and
 * updates that screen's status text, download progress bar and download menu. Every action except
 * LOADED takes effect only when its URI extra equals the episode's current URI, so events for
 * other tracks are dropped. LOADED is matched instead against the cache file name that the episode
 * saves under in onStop. DOWNLOADED and ALREADY_IN_CACHE share the final branch. That branch hides
 * the progress bar and then either starts playback through the audio service or marks the item
 * downloaded, storing the player position in the cache when a player is bound.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21231_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
   /**
    * The screen whose fields and methods every branch reads and updates; it is held for the
    * receiver's whole life.
    */
   final Podcast21231_Episode episode;

   public Podcast21231_Episode$AudioCacheServiceReceiver(Podcast21231_Episode episode) {
      this.episode = episode;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String uri;
      if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
         uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
         // Only a reload of the same file name that onStop writes counts; any other cache file is
         // ignored.
         if (uri != null && uri.equals("Podcast21231_cache.dat")) {
            this.episode.updateDownloadMenu();
         }
      } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING".equals(action)) {
         uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            this.episode.updateDownloadMenu();
         }
      } else if (!"com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
         if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
               this.episode.setStatusText(context.getString(R.string.status_deleted));
               if (this.episode.uiHandler != null) {
                  // A CacheStateUpdater built from this receiver runs 4500 ms later, so the
                  // deleted text stays visible for that time before the delayed refresh.
                  this.episode.uiHandler.postDelayed(new CacheStateUpdater(this), 4500L);
               }

               Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
         } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
               this.episode.setStatus(CacheState.CANCELLED);
               this.episode.updateDownloadMenu();
            }
         } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
               String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
               // An absent or empty message falls back to the generic ERROR label instead of
               // formatting an empty string.
               if (errorMessage != null && errorMessage.length() > 0) {
                  this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
               } else {
                  this.episode.setStatus(CacheState.ERROR);
               }

               this.episode.updateDownloadMenu();
            }
         } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
            if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
               String statusName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATUS");
               if (statusName != null) {
                  // The STATUS extra must be the exact name of a CacheState constant for valueOf
                  // to resolve it.
                  CacheState status = CacheState.valueOf(statusName);
                  this.episode.setStatus(status);
                  this.episode.updateDownloadMenu();
               }
            }
         }
      } else {
         uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            // The view is looked up lazily and cached on the episode, where the file downloader
            // receiver uses it too.
            if (this.episode.downloadProgress == null) {
               this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
            }

            if (this.episode.downloadProgress != null) {
               this.episode.downloadProgress.setVisibility(View.GONE);
            }

            this.episode.updateDownloadMenu();
            // AUTOPLAY defaults to false, so a missing extra only records the item as downloaded.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
            if (autoplay) {
               Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
               this.episode.setStatus(CacheState.PLAYING);
               if (uri != null && this.episode.cacheService != null && this.episode.playlist != null) {
                  // -1 means no audio service is bound; in that case only the state is stored,
                  // with no position.
                  int position;
                  if (this.episode.audioService != null) {
                     position = this.episode.audioService.getPosition();
                  } else {
                     position = -1;
                  }

                  if (position != -1) {
                     this.episode.cacheService.setProgressAndStatus(uri, position, CacheState.PLAYING);
                  } else {
                     this.episode.cacheService.setStatus(uri, CacheState.PLAYING);
                  }
               }

               // Player type 2 is the same value startPlayback sends, and the audio service
               // receiver only applies STATE_CHANGED broadcasts for that type.
               playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", this.episode.currentTrackIndex);
               playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
               this.episode.startAudioService(playIntent);
            } else {
               // Without autoplay the same position-saving logic runs, but DOWNLOADED is the
               // stored state.
               this.episode.setStatus(CacheState.DOWNLOADED);
               if (uri != null && this.episode.cacheService != null && this.episode.playlist != null) {
                  int position;
                  if (this.episode.audioService != null) {
                     position = this.episode.audioService.getPosition();
                  } else {
                     position = -1;
                  }

                  if (position != -1) {
                     this.episode.cacheService.setProgressAndStatus(uri, position, CacheState.DOWNLOADED);
                  } else {
                     this.episode.cacheService.setStatus(uri, CacheState.DOWNLOADED);
                  }
               }
            }
         }
      }

   }
}
