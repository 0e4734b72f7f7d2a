/*
 * Turns broadcasts from the audio cache service into updates of the podcast list screen it was
 * built with. The activity registers it in onStart and unregisters it in onStop. A status change
 * redraws the list. A LOADED broadcast for this screen's cache file replaces any running
 * CacheLoadTask with a new one and redraws the list. DOWNLOADED and ALREADY_IN_CACHE for a URI in
 * the current playlist start that track when the AUTOPLAY extra is set. DELETED and ERROR only
 * show a toast. The handlers read and write the activity's package-visible fields directly.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.mivorio.dev341420.app596037.Podcast21235.CacheLoadTask;

public class Podcast21235$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The activity whose playlist, services and list adapter each branch reads and updates.
     */
    final Podcast21235 podcast;

    public Podcast21235$AudioCacheServiceReceiver(Podcast21235 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // A cache status change can alter how any row is drawn, so the whole list is redrawn.
            // The adapter is null until updateList first sets it.
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // The URI is the key that ties the broadcast to a row of this screen's playlist.
            String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            // A missing or empty URI can't be matched to a track, so the broadcast is dropped.
            if (fromUri != null && fromUri.length() > 0) {
                int position = -1;
                if (podcast.playlist != null) {
                    // indexOfUri gives -1 when no track has that URI. -1 is also the value kept
                    // when there is no playlist, so both cases skip playback.
                    position = podcast.playlist.indexOfUri(fromUri);
                }
                if (position != -1) {
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A bound player service is first pointed at this playlist, so the
                        // TRACK_INDEX sent below is read against it. Without a bound service only
                        // the intent is sent.
                        if (podcast.audioService != null) {
                            podcast.audioService.setPlaylist(podcast.playlist);
                            podcast.audioService.setPlayerType(2);
                            podcast.audioService.setAutoPlay(true);
                        }

                        Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null,
                                podcast, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", position);
                        playIntent.putExtra(
                                "com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
                                2);
                        // startService delivers the PLAY command. startPlayerService then binds to
                        // the service, unless a bind has already finished or is still pending.
                        podcast.startService(playIntent);
                        podcast.startPlayerService();
                    }
                }
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (podcast.playlist != null) {
                    // The toast appears only when the deleted file belongs to a track of the shown
                    // playlist. Deletions of other URIs pass silently.
                    if (podcast.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)) {
            // AudioCacheService tells us that the cache has been loaded
            String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
            // Only this podcast's cache file triggers a reload. The task is stored in
            // cacheSyncTask so that onStop can cancel it.
            if (filename != null && filename.equals("Podcast21235_cache.dat")) {
                // The older sync is cancelled before the field is overwritten, so only the newest
                // task can redraw the list when it finishes.
                if (podcast.cacheSyncTask != null) {
                    podcast.cacheSyncTask.cancel(true);
                }
                podcast.cacheSyncTask = new CacheLoadTask(podcast);
                if (podcast.cacheSyncTask != null) {
                    podcast.cacheSyncTask.execute();
                }
                // The list is also redrawn at once, before the background sync ends. CacheLoadTask
                // redraws it again from onPostExecute if it changed any entry.
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)) {
            // AudioCacheService tells us that there was a problem
            String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
            // Empty messages are dropped rather than shown as a blank toast.
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
