package com.mivorio.dev341420.app596037;

import android.view.View;

/**
 * A tap on Podcast21225_Episode's play button, or on the button area while stopped, starts playback
 * in the preferred play mode.
 */
final class PlayClickListener2 implements View.OnClickListener {

    final Podcast21225_Episode episode;

    PlayClickListener2(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    public final void onClick(View view) {
        episode.startPlayback(episode.playMode);
    }
}
