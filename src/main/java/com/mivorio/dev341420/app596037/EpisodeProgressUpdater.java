/*
 * Periodic task that moves the episode seek bar and time text to the player's position while the
 * player is on this screen's track, and posts itself again every second while playing.
 */
package com.mivorio.dev341420.app596037;

final class EpisodeProgressUpdater
        implements Runnable {

    final Podcast21228_Episode episode;

    EpisodeProgressUpdater(Podcast21228_Episode podcast21228_episode) {
        super();
        episode = podcast21228_episode;
    }

    public final void run() {
        if (episode.seekBar != null && episode.audioService != null &&
                (episode.audioService.isPlaying() || episode.audioService.isPaused())) {
            boolean isCurrent;
            if (episode.playlist != null && episode.playlist.matches(episode.audioService.getPlaylist()))
                isCurrent = true;
            else
                isCurrent = false;
            // Only the current track of a matching playlist updates the bar; a position of 0 or
            // below shows 0 and "0:00".
            if (isCurrent && episode.audioService.getTrackIndex() == episode.currentTrackIndex) {
                int i = episode.audioService.getPosition();
                if (i > 0) {
                    episode.seekBar.setProgress(i);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(i));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTimeText("0:00");
                }
            }
            if (episode.audioService.isPlaying()) {
                // Nothing is posted once the player is paused, so each run while paused makes a
                // single update.
                episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
            }
        }
    }
}
