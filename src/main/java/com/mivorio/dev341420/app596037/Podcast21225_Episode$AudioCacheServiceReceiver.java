/*
 * Receives the audio cache service's broadcasts and updates the episode screen when they concern
 * the track it shows. Every branch except LOADED reads a URI extra and acts only when that URI
 * equals episode.getCurrentUri(). Broadcasts about other episodes are ignored. The receiver reads
 * and writes the activity's package-private fields directly, including downloadProgress,
 * cacheService, audioService and currentTrack. On DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY
 * set, it records the status in the cache service and then starts AudioService through
 * episode.startAudioService.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21225_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views and fields every branch updates. It is fixed in the constructor, so
     * one receiver instance serves exactly one activity instance.
     */
    final Podcast21225_Episode episode;

    public Podcast21225_Episode$AudioCacheServiceReceiver(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED is matched by file name rather than by URI. Only a load of the same file that the
        // activity passes to saveCache in onStop refreshes the menu items.
        if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
            if (fileName != null && fileName.equals("Podcast21225_cache.dat")) {
                episode.updateMenuItems();
            }
        }
        else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            // An empty URI is rejected before the comparison. getCurrentUri returns "" when no
            // track is shown, so an empty extra would otherwise match that case.
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    episode.updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action)
            || "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    // The progress bar is looked up lazily and kept in the activity field. If the
                    // layout has no such view, the field stays null and hiding the bar is skipped.
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                    // A missing AUTOPLAY extra counts as false, which takes the DOWNLOADED branch
                    // below.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                    // A value of -1 means that no playback position was read. With no bound audio
                    // service, or with the service reporting -1, only the status is stored. For
                    // example, a bound service at 30000 ms stores progress 30000 together with
                    // PLAYING.
                    int position = -1;
                    if (autoPlay) {
                       // The PLAY intent is built first but sent last. startAudioService also
                       // binds the service when it is not yet bound, or otherwise refreshes the
                       // playback UI.
                       Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                       episode.showStatus(CacheState.PLAYING);
                       // Nothing is recorded in the cache service while the activity has no
                       // playlist or no bound cache service. The status label above is still
                       // shown.
                       if (uri != null && episode.cacheService != null && episode.playlist != null) {
                          if (episode.audioService != null) {
                             position = episode.audioService.getPosition();
                          }
                          if (position != -1) {
                             episode.cacheService.setProgressAndStatus(uri, position, CacheState.PLAYING);
                          }
                          else {
                             episode.cacheService.setStatus(uri, CacheState.PLAYING);
                          }
                       }
                       // The track index is the activity's shown track, which the URI check above
                       // tied to this download.
                       audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", episode.currentTrack);
                       audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                       episode.startAudioService(audioIntent);
                    }
                    else {
                       // Without autoplay, the track is only marked DOWNLOADED. Any known position
                       // is kept, so a later play can resume from it.
                       episode.showStatus(CacheState.DOWNLOADED);
                       if (uri != null && episode.cacheService != null && episode.playlist != null) {
                          if (episode.audioService != null) {
                             position = episode.audioService.getPosition();
                          }
                          if (position != -1) {
                             episode.cacheService.setProgressAndStatus(uri, position, CacheState.DOWNLOADED);
                          }
                          else {
                             episode.cacheService.setStatus(uri, CacheState.DOWNLOADED);
                          }
                       }
                    }
                }
            }
        }
        else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    episode.setStatusText(context.getString(R.string.status_deleted));
                    if (episode.handler != null) {
                        // The status text is set now and a ClearStatusRunnable2 built with this
                        // receiver runs 4500 ms later on the activity's handler.
                        episode.handler.postDelayed(new ClearStatusRunnable2(this), 4500);
                    }
                    // The toast uses the activity as its context, so it appears even when the
                    // status view is missing.
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    episode.showStatus(CacheState.CANCELLED);
                    episode.updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty service message replaces the status label with the formatted
                        // error. A missing or empty message falls back to the generic ERROR label.
                        episode.setStatusText(context.getString(R.string.error_message, message));
                    }
                    else {
                        episode.showStatus(CacheState.ERROR);
                    }
                    episode.updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE carries its URI in the FILE extra, not in FROM_URI as the other cache
            // broadcasts do.
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    String newStatus = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATUS");
                    if (newStatus != null) {
                        // Enum valueOf throws IllegalArgumentException when STATUS is not the
                        // exact name of a CacheState constant. The status must therefore be sent
                        // as a constant name.
                        CacheState state = CacheState.valueOf(newStatus);
                        episode.showStatus(state);
                        episode.updateMenuItems();
                    }
                }
            }
        }
    }
}
