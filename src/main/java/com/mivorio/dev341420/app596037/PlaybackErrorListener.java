/*
 * Passes metadata results for one item on to the podcast screen and keeps the string of certain
 * errors.
 */
package com.mivorio.dev341420.app596037;

final class PlaybackErrorListener
    implements PlaybackEventListener {

    final Podcast21228 podcast;
    final AudioItem item;

    PlaybackErrorListener(Podcast21228 podcast1, AudioItem audiomedia) {
        super();
        podcast = podcast1;
        item = audiomedia;
    }

    public final void onResult(TrackMetadata streammetadata) {
        podcast.postMetadata(item, streammetadata);
    }

    /**
     * For codes -3 and -1 the string is stored in lastBadHtml_, replacing any earlier value; other
     * codes change no state.
     */
    public final void onError(String s, int i) {
        String message = "onError: " + i + " for: " + s;
        switch (i) {
            case -3:
            case -1:
                podcast.lastBadHtml_ = s;
                break;
            default:
                break;
        }
    }
}
