/*
 * Same connection logic as PodcastPlayerConnection for Podcast21230, with serviceConnected as its
 * flag. After syncing playlists and starting the cache sync through the static
 * Podcast21230.startCacheSync, a pending needsSyncWithService request rebuilds the list adapter
 * from the list view instead of starting playback.
 */
package com.mivorio.dev341420.app596037;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastPlayerConnectionAlt implements ServiceConnection {

    final Podcast21230 podcast;

    PodcastPlayerConnectionAlt(Podcast21230 podcast21230) {
        super();
        podcast = podcast21230;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        podcast.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        podcast.serviceConnected = true;
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist playlist = podcast.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.setPlayerType(2);
                podcast.audioService.setAutoPlay(true);
            } else if (podcast.playlist.matches(playlist)) {
                podcast.playlist = playlist;
                podcast.audioService.setPlayerType(2);
                podcast.audioService.setAutoPlay(true);
                PodcastListAdapter playlistadapter = (PodcastListAdapter)podcast.getListAdapter();
                if (playlistadapter != null) {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            // Runs on every connect where both the playlist and the service exist, matching or
            // not.
            Podcast21230.startCacheSync(podcast);
            if (podcast.needsSyncWithService) {
                podcast.restoreListAdapter(podcast.getListView());
                // Cleared after the rebuild, so each request is handled once.
                podcast.needsSyncWithService = false;
            }
        }
        podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag is cleared; audioService keeps its reference, unlike
        // EpisodePlayerConnection, which nulls it.
        podcast.serviceConnected = false;
    }

}
