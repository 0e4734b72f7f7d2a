package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * Starts playback of the episode with the play mode it holds at the moment of the click.
 */
final class EpisodePlayClickListener implements View.OnClickListener {

    final Podcast21226_Episode episode;

    private EpisodePlayClickListener(Podcast21226_Episode episode1) {
        super();
        episode = episode1;
    }

    /**
     * The byte argument is unused; this constructor only forwards to the private one.
     */
    EpisodePlayClickListener(Podcast21226_Episode episode1, byte byte0) {
        this(episode1);
    }

    public final void onClick(View view) {
        episode.startPlayback(episode.playMode);
    }

}
