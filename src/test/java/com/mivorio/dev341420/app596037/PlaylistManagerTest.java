/*
 * Tests the per-podcast playlist managers by sending them the same service intents the list
 * screens send, with FeedServer serving the stub feeds. run() clears the recorded broadcasts,
 * starts the service, settles and returns the first broadcast of the expected name, or fails
 * listing everything that was sent. Expansion works on each manager's static current playlist, so
 * tests set that playlist before sending EXPAND and read it back afterwards. The tests cover
 * expand, then save, then load, and each load outcome: NOT_FOUND, ERROR_LOADING, STALE and
 * ERROR_EXPANDING.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist managers driven with the intents the list screens send, the stub feeds served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev341420.app596037.PlaylistManager.extra.";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Before
    public void serveFeeds() throws Exception {
        FeedServer.start();
    }

    private Intent intent(String podcast, String action, Class<?> manager) {
        // Each manager answers actions under its own podcast's prefix and stores its list in a
        // file named after the podcast.
        return new Intent("com.mivorio.dev341420.app596037." + podcast + ".PlaylistManager.action." + action, null,
                host.app, manager).putExtra(EXTRA + "FILENAME", podcast + "_playlist.json");
    }

    /** As the screens' expandPlaylist: the resource list becomes the current one, then EXPAND with the arrays. */
    private Intent expand(String podcast, Class<?> manager, int files, int titles, int descriptions, int types) {
        // SAVE_AFTER_EXPANDING is false, so EXPAND only expands the list and the save is sent as a
        // separate intent.
        return intent(podcast, "EXPAND", manager)
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
    }

    private Playlist resourceList(String podcast) {
        // substring(7) drops the seven letters of "Podcast": for "Podcast21086" the path is
        // "Podcast21086/podcast_playlist_596037_341420_21086".
        return new PlaylistExpander(host.app).setPath(podcast + "/podcast_playlist_596037_341420_" + podcast.substring(7))
                .setExpandMode(PlaylistExpandMode.MANUAL).setShuffleMode(ShuffleMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.mivorio.dev341420.app596037." + podcast + "_Episode").build();
    }

    private Intent run(Intent intent, String podcast, String broadcast) {
        // Clearing first ensures the broadcast found belongs to this run and not to an earlier one
        // in the same test.
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(intent);
        host.settle();
        String action = "com.mivorio.dev341420.app596037." + podcast + ".PlaylistManager.broadcast." + broadcast;
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (Intent i : sent) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError(broadcast + " not sent; sent: " + sent);
    }

    @Test
    public void expandsTheFeedThenSavesAndLoadsIt() {
        Podcast21086_PlaylistManager.setCurrentPlaylist(resourceList("Podcast21086"));
        run(expand("Podcast21086", Podcast21086_PlaylistManager.class, R.array.Podcast21086_track_files,
                R.array.Podcast21086_track_titles, R.array.Podcast21086_track_descriptions, R.array.Podcast21086_track_types),
                "Podcast21086", "PLAYLIST_EXPANDED");
        Playlist expanded = Podcast21086_PlaylistManager.getCurrentPlaylist();
        // The stub feed for 21086 gives three items, the first at localhost:8765 with a duration
        // of 1.
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Episode 3 of podcast 21086", first.getTitle());
        assertEquals("http://localhost:8765/podcast21086-3.wav", first.getUri());
        assertEquals("Stub Author 21086", first.getArtist());
        assertEquals("Podcast 21086", first.getAlbum());
        assertEquals(1, first.getDuration());

        run(intent("Podcast21086", "SAVE", Podcast21086_PlaylistManager.class), "Podcast21086", "PLAYLIST_SAVED");
        // With the current list cleared, LOAD can only fill it from the saved file.
        Podcast21086_PlaylistManager.setCurrentPlaylist(null);
        run(intent("Podcast21086", "LOAD", Podcast21086_PlaylistManager.class), "Podcast21086", "PLAYLIST_LOADED");
        Playlist loaded = Podcast21086_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.getId(), loaded.getId());
        assertEquals(3, loaded.size());
        assertEquals(first.getUri(), loaded.getItem(0).getUri());
        assertEquals(first.getDate(), loaded.getItem(0).getDate());
        // A file saved moments earlier reads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Podcast21086_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadOfAnAbsentFileIsNotFound() {
        // Nothing in this test saves Podcast21225's file, so the load finds no file.
        Intent sent = run(intent("Podcast21225", "LOAD", Podcast21225_PlaylistManager.class), "Podcast21225", "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileThatCannotBeReadIsAnError() throws Exception {
        // The file exists but holds a single '{', which cannot be read as a playlist.
        host.app.openFileOutput("Podcast21086_playlist.json", 0).write('{');
        Intent sent = run(intent("Podcast21086", "LOAD", Podcast21086_PlaylistManager.class), "Podcast21086", "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFileOlderThanTheLimitIsStale() throws Exception {
        Podcast21231_PlaylistManager.setCurrentPlaylist(resourceList("Podcast21231"));
        run(intent("Podcast21231", "SAVE", Podcast21231_PlaylistManager.class), "Podcast21231", "PLAYLIST_SAVED");
        // Sleeping 20 ms and then loading with a 10 ms MAX_AGE makes the saved file older than the
        // limit.
        Thread.sleep(20);
        Intent sent = run(intent("Podcast21231", "LOAD", Podcast21231_PlaylistManager.class)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "Podcast21231", "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpanding() {
        Podcast21228_PlaylistManager.setCurrentPlaylist(resourceList("Podcast21228"));
        // The titles array in the files slot: its entry, typed podcast, is no address that can be fetched.
        Intent sent = run(expand("Podcast21228", Podcast21228_PlaylistManager.class, R.array.Podcast21228_track_titles,
                R.array.Podcast21228_track_titles, R.array.Podcast21228_track_descriptions, R.array.Podcast21228_track_types),
                "Podcast21228", "ERROR");
        assertEquals("ERROR_EXPANDING", sent.getStringExtra(EXTRA + "STATUS"));
    }
}
