/*
 * Tests the playback service under Robolectric, where ShadowMediaPlayer replaces the platform
 * player and advancing the main looper's clock advances playback. setUp takes the player and cache
 * services from AppHost and builds a three-episode remote playlist, which it sets on the player as
 * the list screens do. Each test sends audio.action intents and then reads the TRACK_CHANGED,
 * STATE_CHANGED and ERROR broadcasts, or the cache service's state for an episode URI.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player driven by the intents the screens send, heard through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AppHost host;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(PKG + "AudioService");
        cache = host.service(PKG + "AudioCacheService");
        // Runs pending work so that both services are ready before the playlist is handed over.
        host.settle();
        playlist = new Playlist("Podcast21086/test");
        for (int i = 0; i < 3; i++) {
            // Three REMOTE items, e0 to e2, so index 2 is the last episode for the wrap-around and
            // repeat tests.
            playlist.add(new AudioItem(TrackType.REMOTE, "http://127.0.0.1/e" + i + ".mp3", "Episode " + i, ""));
        }
        // as the list screens do before each PLAY
        service.setPlaylist(playlist);
        service.setPlayerType(2);
        service.setAutoPlay(true);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PKG + "audio.action." + action, null, host.app, AudioService.class);
        // A negative index leaves out TRACK_INDEX, so PAUSE and NEXT act on the current track.
        if (index >= 0) intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        host.app.startService(intent);
        host.settle();
    }

    private List<Intent> sent(String broadcast) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // The constant comes first in equals, so a broadcast with a null action is skipped
            // rather than throwing.
            if ((PKG + "broadcast." + broadcast).equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private List<Integer> trackChanges() {
        List<Integer> indexes = new ArrayList<>();
        // -1 marks a TRACK_CHANGED broadcast that carried no index.
        for (Intent intent : sent("TRACK_CHANGED")) indexes.add(intent.getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        return indexes;
    }

    private String lastState() {
        List<Intent> states = sent("STATE_CHANGED");
        // Takes the newest STATE_CHANGED; it throws if none was sent.
        return states.get(states.size() - 1).getStringExtra(PKG + "extra.STATE");
    }

    private static void play(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playOfIndexOneAnnouncesTheTrackAndPlays() {
        send("PLAY", 1);
        assertEquals(List.of(1), trackChanges());
        assertEquals("Playing", lastState());
    }

    @Test
    public void pauseStoresThePositionInTheCache() {
        send("PLAY", 1);
        play(5);
        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        // Five seconds of playback are stored as a progress of 5000 milliseconds for e1.
        assertEquals(5000, cache.getProgress("http://127.0.0.1/e1.mp3"));
    }

    @Test
    public void nextAtTheLastEpisodeGoesToTheFirst() {
        send("PLAY", 2);
        send("NEXT", -1);
        // NEXT from index 2, the last of three, wraps to 0.
        assertEquals(List.of(2, 0), trackChanges());
        assertEquals("Playing", lastState());
    }

    @Test
    public void nextStopsTheEpisodeLeftBehindInTheCache() {
        send("PLAY", 1);
        assertEquals(CacheState.STREAMING, cache.getStatus("http://127.0.0.1/e1.mp3"));
        send("NEXT", -1);
        // Leaving e1 marks it STOPPED, while the newly played e2 becomes STREAMING.
        assertEquals(CacheState.STOPPED, cache.getStatus("http://127.0.0.1/e1.mp3"));
        assertEquals(CacheState.STREAMING, cache.getStatus("http://127.0.0.1/e2.mp3"));
    }

    @Test
    public void theEndOfTheLastEpisodeFollowsTheRepeatMode() {
        send("PLAY", 2);
        // Idling for 31 seconds runs past the end of episode 2: with repeat off playback stops
        // with no further track change, and with ALL_TRACKS it goes on to 0.
        play(31);
        assertEquals("Stopped", lastState());
        assertEquals(List.of(2), trackChanges());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        play(31);
        assertEquals(List.of(2, 0), trackChanges());
        assertEquals("Playing", lastState());
    }

    @Test
    public void aCachedEpisodePlaysFromItsFile() throws IOException {
        File file = new File(host.app.getFilesDir(), "e1.mp3");
        Files.write(file.toPath(), new byte[16]);
        // With the path and the cached flag set, the player must open the local file and not the
        // URI.
        cache.setPath("http://127.0.0.1/e1.mp3", file.getPath());
        cache.setCached("http://127.0.0.1/e1.mp3", true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each shadow player as it is created, so players.get(0) is the first one PLAY
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        send("PLAY", 1);
        assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
        assertEquals("Playing", lastState());
    }

    @Test
    public void aPlayerErrorIsBroadcastAndStops() {
        // A 30000 ms duration with no prepare delay, and an error scheduled 1000 ms in.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(30000, 0);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/e0.mp3"), info);

        send("PLAY", 0);
        // Two seconds of playback pass the 1 second offset, so the error fires exactly once.
        play(2);
        List<Intent> errors = sent("ERROR");
        assertEquals(1, errors.size());
        // The message reads what/extra: MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is -1004.
        assertEquals("1/-1004", errors.get(0).getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void timeFormatterUsesHoursFromOneHourOn() {
        // 65000 ms is 1 minute 5 seconds, giving "1:05"; 3725000 ms is 1 hour 2 minutes 5 seconds,
        // which adds the hour field: "1:02:05".
        assertEquals("1:05", TimeFormatter.formatMillis(65000));
        assertEquals("1:02:05", TimeFormatter.formatMillis(3725000));
    }
}
