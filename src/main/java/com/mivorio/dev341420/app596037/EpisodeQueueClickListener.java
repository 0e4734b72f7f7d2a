/*
 * Click handler that starts playback on the episode screen with its playbackMode field, whatever
 * view was clicked.
 */
package com.mivorio.dev341420.app596037;

import android.view.View;

final class EpisodeQueueClickListener implements android.view.View.OnClickListener {

    final Podcast21228_Episode episode;

    EpisodeQueueClickListener(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    public final void onClick(View view) {
        episode.startPlayback(episode.playbackMode);
    }

}
