/*
 * Binds the episode screen to the audio cache service. On connect it stores the service, loads the
 * cache file, then refreshes the current track's download status, cached progress and download
 * menu items; on disconnect it drops the reference. The track work depends on episode.playlist and
 * currentTrackIndex being set and is skipped when either yields nothing.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection
        implements ServiceConnection {

    final Podcast21228_Episode episode;

    EpisodeCacheConnection(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        episode.audioCache = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        // cacheBound is set before the null check, so it is true even if getService returned null.
        episode.cacheBound = true;
        if (episode.audioCache != null) {
            // Same file name that PodcastCacheConnection loads for the podcast list screen.
            episode.audioCache.loadCache("Podcast21228_cache.dat");
            if (episode.playlist != null) {
                AudioItem audiomedia = episode.playlist.getItem(episode.currentTrackIndex);
                if (audiomedia != null) {
                    episode.refreshDownloadStatus(audiomedia.getUri());
                    boolean isCurrent;
                    if (episode.audioService != null) {
                        // The track is current only when the player holds a matching playlist at
                        // the same index; for example, index 3 on both sides skips the
                        // cached-progress update.
                        if (episode.playlist.matches(episode.audioService.getPlaylist())
                                && episode.audioService.getTrackIndex() == episode.currentTrackIndex)
                            isCurrent = true;
                        else
                            isCurrent = false;
                        // Cached progress is applied only when the player is not on this track,
                        // because the current track's position comes from the player through
                        // EpisodeProgressUpdater.
                        if (!isCurrent)
                            episode.updateCachedProgress(audiomedia.getUri());
                    } else {
                        episode.updateCachedProgress(audiomedia.getUri());
                    }
                }
                // Runs even when the item at currentTrackIndex is null, as long as a playlist
                // exists.
                episode.updateDownloadMenuItems();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        episode.cacheBound = false;
        episode.audioCache = null;
    }

}
