package com.mivorio.dev341420.app596037;

import android.view.View;

final class EpisodeInfoClickListener
    implements android.view.View.OnClickListener {

    final Podcast21228_Episode episode;

    private EpisodeInfoClickListener(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    /**
     * The byte argument is unused; this constructor only forwards to the private one.
     */
    EpisodeInfoClickListener(Podcast21228_Episode podcast21228_episode, byte byte0) {
        this(podcast21228_episode);
    }

    /**
     * A click pauses playback.
     */
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
