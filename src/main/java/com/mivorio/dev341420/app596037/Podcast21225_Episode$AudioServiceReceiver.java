/*
 * Mirrors the audio service's playback broadcasts on the episode screen. STATE_CHANGED sets the
 * play/pause buttons, the seek bar, the ticker and the status text, but only when the broadcast
 * refers to the track the activity shows; any other state broadcast resets the controls.
 * POSITION_CHANGED moves the seek bar and also stores the position in the cache service, where
 * updateProgress and updatePlaybackUi read it back later. TRACK_CHANGED switches the shown track,
 * and ERROR shows the error label while the audio service is bound.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21225_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose fields and UI methods each branch uses. It is set once in the
     * constructor.
     */
    final Podcast21225_Episode episode;

    public Podcast21225_Episode$AudioServiceReceiver(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
            // A missing PLAYER_TYPE defaults to 0, which fails the type-2 test below and resets
            // the controls.
            int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");
            // Acts only for player type 2, a playlist whose current index is the shown track, and
            // an item that isSameAs the playlist's current item. Everything else resets the controls
            // to the stopped look.
            if (playerType == 2
                && episode.playlist != null
                && item != null
                && episode.playlist.getCurrentIndex() == episode.currentTrack
                && item.isSameAs(episode.playlist.getCurrentItem())) {
                // valueOf throws on a null or unknown STATE string. It is reached only after the
                // guard above passes.
                PlayerState current = PlayerState.valueOf(state);
                // The pause button is shown only in Playing. Paused, Stopped and Preparing all
                // show the play button.
                episode.setPlayPauseVisible(current == PlayerState.Playing);
                if (current == PlayerState.Playing) {
                    // updatePlaybackUi resyncs the seek bar's maximum and position from the
                    // service. It also posts progressUpdater, which then repeats once a second
                    // while playing.
                    episode.updatePlaybackUi();
                    episode.stopTicker();

                    // A status already stored for the URI, such as STREAMING or DOWNLOADED, wins
                    // over the label. PLAYING is used only when the cache reports NONE or no cache
                    // service is bound.
                    CacheState status = episode.statusOrDefault(episode.getCurrentUri(), CacheState.PLAYING);
                    episode.showStatus(status);
                }
                else if (current == PlayerState.Paused) {
                    // The ticker runs only in Paused. Every other handled state stops it.
                    episode.startTicker();
                    CacheState status = CacheState.PAUSED;
                    episode.showStatus(status);
                }
                else if (current == PlayerState.Stopped) {
                    episode.resetSeekBar();
                    episode.stopTicker();
                    CacheState status = episode.statusOrDefault(episode.getCurrentUri(), CacheState.STOPPED);
                    episode.showStatus(status);
                }
                else if (current == PlayerState.Preparing) {
                    episode.stopTicker();
                    if (episode.playlist != null) {
                        AudioItem current2 = episode.playlist.getItem(episode.currentTrack);
                        // Buffering is shown only for a remote item without a cached copy. Local
                        // or cached items keep whatever status was shown before.
                        if (current2 != null && current2.isRemote()) {
                            if (episode.cacheService == null || !episode.cacheService.isCached(current2.getUri())) {
                                episode.setStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }
                // The state is parsed again here. The goto-track menu item is re-evaluated only
                // when playback is actually running.
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    episode.updateGotoMenu();
                }
            }
            else {
                episode.resetSeekBar();
                episode.setPlayPauseVisible(false);
                episode.stopTicker();
            }
        }
        else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
            // isCurrentTrack rejects null and empty values, so a position broadcast without a FILE
            // extra is ignored.
            if (episode.isCurrentTrack(uri)) {
                int seekPos = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    // getSeekBar has just filled the seekBar field, so it is used directly here.
                    // The value is in milliseconds, matching the seek bar's maximum.
                    episode.seekBar.setProgress(seekPos);
                    String posText = TimeFormatter.formatMillis(seekPos);
                    episode.setCurrentTime(posText);
                }
                if (episode.cacheService != null) {
                    // Storing the position lets updateProgress restore it when this track is shown
                    // again after leaving the screen.
                    episode.cacheService.setProgress(uri, seekPos);
                }
            }
        }
        else if (!"com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", -1);
                // A missing TRACK_INDEX yields -1. showTrack returns without changes when there is
                // no playlist or getItem gives no item for the index.
                if (trackIndex != episode.currentTrack) {
                    episode.showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound. Otherwise the
                // broadcast is dropped.
                if (episode.audioService != null) {
                    CacheState status = CacheState.ERROR;
                    episode.showStatus(status);
                }
            }
        }
    }
}
