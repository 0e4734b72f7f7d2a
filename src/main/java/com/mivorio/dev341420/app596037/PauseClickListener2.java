package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * Written for Podcast21225_Episode (the class was missing from the first commit). A tap on the
 * pause button, or on the button area while playing, pauses this episode.
 */
final class PauseClickListener2 implements View.OnClickListener {

    final Podcast21225_Episode episode;

    PauseClickListener2(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
