package com.mivorio.dev341420.app596037;

import android.view.View;

final class EpisodeInfoClickListener
    implements android.view.View.OnClickListener {

    final Podcast21228_Episode episode;

    EpisodeInfoClickListener(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    /**
     * A click pauses playback.
     */
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
