/*
 * Applies user drags on the episode seek bar: it seeks the player when the player is on this
 * track, updates the time text, and stores the position in the cache service.
 */
package com.mivorio.dev341420.app596037;

import android.widget.SeekBar;

final class EpisodeSeekBarListener
        implements android.widget.SeekBar.OnSeekBarChangeListener {

    final Podcast21228_Episode episode;

    EpisodeSeekBarListener(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser) {
        // Changes made in code, such as those from EpisodeProgressUpdater, are ignored, and so is
        // every drag while no player is bound, including the cache update.
        if (fromUser && episode.audioService != null) {
            boolean isCurrent;
            if (episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()))
                isCurrent = true;
            else
                isCurrent = false;
            if (isCurrent && episode.audioService.getTrackIndex() == episode.currentTrackIndex)
                isCurrent = true;
            else
                isCurrent = false;
            if (isCurrent)
                episode.audioService.seekTo(i);
            episode.setCurrentTimeText(TimeFormatter.formatMillis(i));
            // The position is saved for the current URL even when the player is on another track;
            // for example, dragging to 90000 stores 90000 for this episode without seeking.
            if (episode.audioCache != null)
                episode.audioCache.setProgress(episode.getCurrentUrl(), i);
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
