package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * A tap on Podcast21225_Episode's pause button, or on the button area while playing, pauses this
 * episode.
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
