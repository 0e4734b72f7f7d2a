/*
 * Receives broadcasts from the audio cache service and shows them on the episode screen that
 * created it. Each action is matched by its full string. Apart from the LOADED branch, which
 * checks a file name, every branch first compares the broadcast's URI extra with the screen's
 * current track URI and drops events for other episodes. Finished downloads hide the download bar
 * and record the new status, with the player position when there is one, in the cache. When the
 * autoplay extra is set, a finished download also starts playback through the activity's
 * startAudioService. It reads and writes the activity's package-visible fields directly, so it
 * depends on the state the activity's lifecycle sets up.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21087_Episode$AudioCacheServiceReceiver
        extends BroadcastReceiver
{
    /**
     * Screen whose views, cache handle and playback fields this receiver updates. It is set once
     * in the constructor and never replaced.
     */
    final Podcast21087_Episode activity;

    public Podcast21087_Episode$AudioCacheServiceReceiver(final Podcast21087_Episode _activity) {
        super();
        this.activity = _activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // A cache file loaded under this screen's file name can change the stored statuses, so the
        // download menu items are recomputed. Loads of any other file name are ignored.
        if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
            if (filename != null && filename.equals(Podcast21087_Episode.CACHE_FILENAME)) {
                activity.updateDownloadItems();
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            // getCurrentUri returns an empty string when no track is shown. The length check keeps
            // an empty extra from matching it.
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri())) {
                activity.updateDownloadItems();
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A fresh download and a file that was already in the cache are finished the same way
            // for the shown track.
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri())) {
                if (activity.downloadProgress == null) {
                    // The progress bar is looked up once and then kept in the activity. The second
                    // null check covers a layout that has no such view.
                    activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                }
                if (activity.downloadProgress != null) {
                    activity.downloadProgress.setVisibility(View.GONE);
                }
                activity.updateDownloadItems();
                // The download-and-play context item's intent fallback sets this extra to true. A
                // missing extra counts as false.
                if (intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false)) {
                    final Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, activity.getApplicationContext(), AudioService.class);
                    activity.updateStatus(CacheState.PLAYING);
                    if (activity.audioCache != null && uri != null && activity.playlist != null) {
                        // When the bound player reports a position, it is stored together with the
                        // status. The value -1, also used while no service is bound, stores the
                        // status alone.
                        final int pos = activity.audioService != null ? activity.audioService.getPosition() : -1;
                        if (pos != -1) {
                            activity.audioCache.setProgressAndStatus(uri, pos, CacheState.PLAYING);
                        } else {
                            activity.audioCache.setStatus(uri, CacheState.PLAYING);
                        }
                    }
                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", activity.trackIndex);
                    // Player type 2 is the value this screen binds with and the only one its
                    // AudioServiceReceiver treats as its own.
                    playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                    activity.startAudioService(playIntent);
                } else {
                    // Without autoplay the track is marked DOWNLOADED, with the same position
                    // handling as the autoplay path.
                    activity.updateStatus(CacheState.DOWNLOADED);
                    if (activity.audioCache != null && uri != null && activity.playlist != null) {
                        final int pos = activity.audioService != null ? activity.audioService.getPosition() : -1;
                        if (pos != -1) {
                            activity.audioCache.setProgressAndStatus(uri, pos, CacheState.DOWNLOADED);
                        } else {
                            activity.audioCache.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            // Deletion is only reported for the shown track, through the status line and a long
            // toast. This branch does not recompute the menu items.
            if (uri != null && uri.length() > 0) {
                if (uri.equals(activity.getCurrentUri())) {
                    activity.setStatusText(context.getString(R.string.status_deleted));
                    if (activity.handler != null) {
                        // A ClearStatusRunnable is posted 4500 ms later on the activity's handler.
                        // The handler field is final and set at construction, so the null check
                        // only guards the case where it is missing.
                        activity.handler.postDelayed(new ClearStatusRunnable(this), 4500);
                    }
                    Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri())) {
                activity.updateStatus(CacheState.CANCELLED);
                activity.updateDownloadItems();
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri())) {
                // A non-empty error message is inserted into the error_message format string.
                // Without one, the generic ERROR label is shown instead.
                final String res = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                if (res != null && res.length() > 0) {
                    activity.setStatusText(context.getString(R.string.error_message, res));
                } else {
                    activity.updateStatus(CacheState.ERROR);
                }
                activity.updateDownloadItems();
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action names the track in the FILE extra rather than FROM_URI.
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(activity.getCurrentUri())) {
                    final String sstatus = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATUS");
                    if (sstatus != null) {
                        // valueOf needs the STATUS extra to be the exact name of a CacheState
                        // constant.
                        final CacheState status = CacheState.valueOf(sstatus);
                        activity.updateStatus(status);
                        activity.updateDownloadItems();
                    }
                }
            }
        }
    }
}
