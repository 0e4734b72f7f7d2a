/*
 * Checks Playlist navigation on a three-track list and DateParser on several published-date
 * strings. The list helper builds a fresh playlist for each case, so no state passes between
 * tests. Each navigation assertion pairs the boolean that advance or previous returns with the
 * index it leaves behind.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playlist's next and previous track under the repeat and shuffle modes; DateParser on RSS dates. */
public class PlaylistTest {

    /**
     * Builds three remote items numbered 0 to 2 with empty title and description. It sets the
     * repeat mode before the current index. The playlist name is the same one the Podcast21086
     * cancel test saves under.
     */
    private static Playlist list(RepeatMode repeat, int current) {
        Playlist playlist = new Playlist("Podcast21086/podcast_playlist_596037_341420_21086");
        for (int i = 0; i < 3; i++) {
            playlist.add(new AudioItem(TrackType.REMOTE, "http://localhost:8765/podcast21086-" + i + ".wav", "", ""));
        }
        playlist.setRepeatMode(repeat);
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatModeWhenAutomatic() {
        Playlist off = list(RepeatMode.OFF, 2);
        // With repeat off, an automatic advance past the last track returns false and leaves the
        // index at 2. A manual advance from the same place wraps to 0.
        assertFalse(off.advance(AdvanceMode.AUTO));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.advance(AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist all = list(RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.advance(AdvanceMode.AUTO));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = list(RepeatMode.ONE_TRACK, 1);
        // Repeat one replays track 1 on an automatic advance, but a manual advance still moves on
        // to 2.
        assertTrue(one.advance(AdvanceMode.AUTO));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void previousWrapsToTheLastTrack() {
        Playlist playlist = list(RepeatMode.OFF, 0);
        // From index 0, previous wraps to 2, the last of three, then steps back to 1. An empty
        // playlist has nothing to move to and returns false.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(new Playlist("empty").previous());
    }

    @Test
    public void shuffleAlwaysMovesToAnotherTrack() {
        Playlist playlist = list(RepeatMode.OFF, 2);
        playlist.setShuffleMode(ShuffleMode.SHUFFLE);
        // Twenty advances give the random pick many chances to land on the current track again.
        // Each advance must still move to a different, valid index, even though repeat is off and
        // the start is the last track.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(AdvanceMode.AUTO));
            assertTrue(playlist.getCurrentIndex() != before && playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void dateParserReadsTheRssDateForms() {
        long expected = 1736157600000L; // 2025-01-06 10:00:00 UTC
        // All four forms must give the same instant. For example, 11:00 at offset +0100 is 10:00
        // UTC, and the ISO form marks UTC with Z.
        assertEquals(expected, DateParser.parse("Mon, 06 Jan 2025 10:00:00 +0000").getTime());
        assertEquals(expected, DateParser.parse("Mon, 06 Jan 2025 10:00:00 GMT").getTime());
        assertEquals(expected, DateParser.parse("Mon, 06 Jan 2025 11:00 +0100").getTime());
        assertEquals(expected, DateParser.parse("2025-01-06T10:00:00Z").getTime());
        // Free text and the empty string are not dates, and parse answers null for them rather
        // than throwing.
        assertNull(DateParser.parse("next Monday"));
        assertNull(DateParser.parse(""));
    }
}
