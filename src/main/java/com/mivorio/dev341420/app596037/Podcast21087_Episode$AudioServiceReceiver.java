/*
 * Receives playback broadcasts from the audio service and keeps the episode screen's buttons, seek
 * bar, timer and status text in step. A state change is applied in full only when the player type
 * is 2 and the player is on this screen's track. In any other case the screen is reset to its
 * not-playing look. Position changes move the seek bar and are stored as the track's progress in
 * the cache. A track change switches the shown episode, and an error sets the ERROR status while a
 * service is bound.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21087_Episode$AudioServiceReceiver
        extends BroadcastReceiver
{
    /**
     * Screen updated by this receiver. It is set once in the constructor.
     */
    final Podcast21087_Episode activity;

    public Podcast21087_Episode$AudioServiceReceiver(final Podcast21087_Episode _activity) {
        super();
        this.activity = _activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATE");
            final int playerType = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 0);
            final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev341420.app596037.extra.CURRENT_ITEM");


            // Any mismatch counts as "not this track": another player type, no playlist, no item
            // in the broadcast, the playlist's current index differing from the shown index, or a
            // different current item.
            if (playerType != 2
                    || activity.playlist == null
                    || audioItem == null
                    || activity.playlist.getCurrentIndex() != activity.trackIndex
                    || !audioItem.isSameAs(activity.playlist.getCurrentItem())) {
                // Progress is zeroed and the play button is shown, so the screen of a track the
                // player has left does not keep its old position or a pause button.
                activity.resetProgress();
                activity.setPlayButtons(false);
                activity.startTimer();
            } else {
                // The STATE extra must be the exact name of a PlayerState constant. It is parsed
                // only after the track checks above have passed.
                final PlayerState playerState = PlayerState.valueOf(state);
                activity.setPlayButtons(playerState == PlayerState.Playing);

                if (playerState == PlayerState.Playing) {
                    activity.updateProgress();
                    activity.startTimer();
                    // resolveStatus keeps a stored cache status such as DOWNLOADED or STREAMING.
                    // It falls back to PLAYING only when the cache reports NONE or is unbound.
                    activity.updateStatus(activity.resolveStatus(activity.getCurrentUri(), CacheState.PLAYING));
                } else if (playerState == PlayerState.Paused) {
                    activity.pauseTimer();
                    activity.updateStatus(CacheState.PAUSED);
                } else if (playerState == PlayerState.Stopped) {
                    activity.resetProgress();
                    activity.startTimer();
                    activity.updateStatus(activity.resolveStatus(activity.getCurrentUri(), CacheState.STOPPED));
                } else if (playerState == PlayerState.Preparing) {
                    activity.startTimer();
                    if (activity.playlist != null) {
                        final AudioItem current = activity.playlist.getItem(activity.trackIndex);
                        // Buffering text is shown only for remote items that are not in the cache.
                        // A cache service that is not bound counts as not cached.
                        if (current != null
                            && current.isRemote()
                            && (activity.audioCache == null || !activity.audioCache.isCached(current.getUri()))) {
                            activity.setStatusText(activity.getString(R.string.buffering));
                        }
                    }
                }
                // Only a Playing state refreshes the goto-current-track menu item.
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    activity.updateGotoTrackItem();
                }
            }
        } else if ("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED".equals(action)) {
            final String filePath = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
            // isCurrentFile rejects null and empty paths, so position ticks for other files, or
            // while no track is shown, are ignored.
            if (activity.isCurrentFile(filePath)) {
                final int seekPosition = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.SEEK_POSITION", 0);
                if (activity.getSeekBar() != null) {
                    // Positions are in milliseconds. This is the same unit the seek bar's maximum
                    // uses and the one stored as cache progress.
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                if (activity.audioCache != null) {
                    activity.audioCache.setProgress(filePath, seekPosition);
                }
            }
        } else if ("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // The now-playing text is not shown on this screen
        } else if ("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED".equals(action)) {
            final int newTrackIndex = intent.getIntExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", -1);
            // The same index is not shown again. A missing extra gives -1, which is passed to
            // showTrack, and showTrack returns without change when the playlist has no item at
            // that index.
            if (newTrackIndex != activity.trackIndex) {
                activity.showTrack(newTrackIndex);
            }
        } else if ("com.mivorio.dev341420.app596037.broadcast.ERROR".equals(action)) {
            // An error is shown only while the audio service is bound.
            if (activity.audioService != null) {
                activity.updateStatus(CacheState.ERROR);
            }
        }
    }
}
