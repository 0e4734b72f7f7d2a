/*
 * Runs on a background thread to bring the cache states of the podcast screen's playlist items in
 * line with what the player service reports, then refreshes the list on the UI thread if anything
 * changed. doInBackground reads the screen's playlist_, audioCache_ and audioService_ fields and
 * writes state changes back through the cache service. Its Boolean result goes to onPostExecute,
 * which notifies the list adapter. Without both a playlist and a cache the task does nothing and
 * reports no change, and a cancelled task never refreshes the list.
 */
package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {

    /**
     * Screen whose playlist, cache service and player service are read from the worker thread when
     * the task runs, not when it is built.
     */
    final Podcast21228 podcast;

    public CacheSyncTask(Podcast21228 podcast1) {
        super();
        podcast = podcast1;
    }

    // Brings the cached items' states in line with the player and drops stale downloads.
    protected final Object doInBackground(Object params[]) {
        boolean changed;
        // Both must be bound; otherwise the result is false and onPostExecute skips the refresh.
        if (podcast.playlist_ != null && podcast.audioCache_ != null) {
            boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
            boolean storageWritable = StorageChecker.isStorageWritable();
            if (podcast.audioService_ != null) {
                // The player's current item is used only when the player holds this same playlist;
                // otherwise the item from AudioItem.empty() is compared instead.
                boolean playingThisList = podcast.playlist_.matches(podcast.audioService_.getPlaylist());
                AudioItem currentItem = playingThisList ? podcast.audioService_.getCurrentItem() : AudioItem.empty();
                int count = podcast.playlist_.size();
                changed = false;
                // The loop stops early on cancel, and changes already written to the cache service
                // stay in place.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioitem = podcast.playlist_.getItem(i);
                    // Null playlist entries are skipped and never touch the cache.
                    if (audioitem == null)
                        continue;
                    String s = audioitem.getUri();
                    boolean isCurrent = audioitem.isSameAs(currentItem);
                    if (podcast.audioCache_.contains(s)) {
                        CacheItem cacheitem = podcast.audioCache_.getItem(s);
                        // The cached flag is cleared unless storage is available and the cached
                        // file is still there.
                        if (cacheitem.isComplete()
                                && !(storageAvailable && podcast.isCachedFileAvailable(s))) {
                            podcast.audioCache_.setCached(s, false);
                            changed = true;
                        }
                        CacheState cachestate = cacheitem.getState();
                        // A queued item starts downloading only when storage is writable and the
                        // item is remote and not a live stream; otherwise it stays queued.
                        if (storageWritable && cachestate == CacheState.QUEUED) {
                            if (audioitem.isRemote() && !audioitem.getTrackType().isLiveStream()) {
                                podcast.audioCache_.startDownload(audioitem.getUri(), false, false);
                            }
                        } else if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                                && (!playingThisList || !isCurrent)) {
                            // An item still marked PLAYING or STREAMING that is not the current
                            // item of the playing list is reset to STOPPED, for example after the
                            // player moved on to another track.
                            podcast.audioCache_.setStatus(s, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's state comes from the live player: STREAMING or PLAYING
                    // while playing, PAUSED when paused, unchanged otherwise; each such write
                    // counts as a change even if the state was already the same.
                    if (playingThisList && isCurrent) {
                        if (podcast.audioService_.isPlaying()) {
                            if (podcast.audioService_.isStreaming()) {
                                podcast.audioCache_.setStatus(s, CacheState.STREAMING);
                                changed = true;
                            } else {
                                podcast.audioCache_.setStatus(s, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (podcast.audioService_.isPaused()) {
                            podcast.audioCache_.setStatus(s, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a player, only stale cached flags are cleared.
                int count = podcast.playlist_.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioitem = podcast.playlist_.getItem(i);
                    if (audioitem != null) {
                        String s = audioitem.getUri();
                        if (podcast.audioCache_.contains(s) && podcast.audioCache_.getItem(s).isComplete()
                                && !(storageAvailable && podcast.isCachedFileAvailable(s))) {
                            podcast.audioCache_.setCached(s, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The raw AsyncTask returns Object, so the flag is boxed here and cast back in
        // onPostExecute.
        return new Boolean(changed);
    }

    /**
     * Cancelling undoes nothing; states already written stay set.
     */
    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // The list is refreshed only for an uncancelled run that changed something, and only if an
        // adapter is attached.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

}
