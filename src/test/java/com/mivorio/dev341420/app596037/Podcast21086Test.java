/*
 * Drives the Podcast21086 list screen and its episode screen through Robolectric against the stub
 * feed of three episodes. It checks what the list shows, how the context menu, buttons and options
 * menu act on the shared player and download cache, and which intents the screens start. Each test
 * starts the feed server and a fresh AppHost, then launches the list from the launcher intent of
 * the package. Episode screens are built from the intent that a row click records. Player and
 * cache are read through the host, so assertions see the objects the screens change.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static com.mivorio.dev341420.app596037.AppHost.playFor;
import static com.mivorio.dev341420.app596037.AppHost.row;
import static com.mivorio.dev341420.app596037.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Podcast21086's list and episode screens, started as the launcher starts them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21086Test {
    /**
     * The list shows the newest episode first, so row 0 holds episode 3 and this is its address.
     */
    private static final String FIRST_ROW_URI = FeedServer.ADDRESS + "podcast21086-3.wav";
    private AppHost host;
    /**
     * Kept so openEpisode can pause and stop the list around the episode screen's setup. One test
     * also cycles it through restart and resume.
     */
    private ActivityController<Podcast21086> listScreen;
    private Podcast21086 list;

    @Before
    public void setUp() throws IOException {
        FeedServer.start();
        host = new AppHost();
    }

    /** Starts the screen that the launcher's intent names, and lets its playlist load. */
    private void launch() {
        // Builds the screen with the intent the package manager returns for launching this
        // package, so the start matches a launcher start.
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        listScreen = Robolectric.buildActivity(Podcast21086.class, intent).setup();
        list = listScreen.get();
        host.settle();
    }

    /** Taps a row and opens its episode screen with the list paused first and stopped after, as Android does. */
    private Podcast21086_Episode openEpisode(int position) {
        // Under Robolectric the click only records the started intent. That intent is read from
        // the shadow and built into a real episode activity.
        shadowOf(list.getListView()).performItemClick(position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The list is paused before the episode screen's setup and stopped after it, so the list's
        // handlers run in the same order as on a device.
        listScreen.pause();
        Podcast21086_Episode episode = Robolectric.buildActivity(Podcast21086_Episode.class, intent).setup().get();
        listScreen.stop();
        host.settle();
        return episode;
    }

    @Test
    public void theLauncherOpensTheListWithTheFeedsEpisodes() {
        launch();
        // The stub feed has three episodes, and row 0 is the newest.
        assertEquals(3, list.getListView().getAdapter().getCount());
        assertEquals("Episode 3 of podcast 21086", text(row(list, 0), R.id.title_text));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        launch();
        Playlist before = list.playlist;
        host.option(list, R.id.refresh);
        // Refresh must replace the playlist object, not refill it, so object identity is compared.
        // The row count shows the refetched feed is complete.
        assertNotSame(before, list.playlist);
        assertEquals(3, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        launch();
        Podcast21086_Episode episode = openEpisode(1);
        // Row 1 is episode 2. The track text counts from 1, so index 1 of 3 reads "2 of 3".
        assertEquals("Episode 2 of podcast 21086", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        launch();
        // Menu items are chosen by their string resource. Streaming row 0 must also point the
        // player at that row's remote address.
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(FIRST_ROW_URI, host.player().getCurrentUrl());
        host.pick(row(list, 0), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.pick(row(list, 0), R.string.audio_context_menu_stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void buttonsPlayPauseStopAndMoveBetweenEpisodes() {
        launch();
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        // While the stream plays, next and prev move the track index from 0 to 1 and back.
        host.click(list, R.id.next);
        assertEquals(1, host.player().getTrackIndex());
        host.click(list, R.id.prev);
        assertEquals(0, host.player().getTrackIndex());
        host.click(list, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.click(list, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        host.click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void rewindFromTheListGoesBackToTheStart() {
        launch();
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        // Playback runs first, so a position under one second afterwards can only come from the
        // rewind.
        playFor(5);
        host.pick(row(list, 0), R.string.audio_context_menu_rewind);
        assertTrue(host.player().getPosition() < 1000);
    }

    @Test
    public void downloadKeepsTheEpisodeAndDeleteRemovesIt() {
        launch();
        host.pick(row(list, 1), R.string.audio_context_menu_download);
        assertTrue(host.cache().isCached(list.playlist.getItemUri(1)));
        // After the download the row's status field must read "Downloaded".
        assertEquals("Downloaded", text(row(list, 1), R.id.status_text));
        host.pick(row(list, 1), R.string.audio_context_menu_delete);
        assertFalse(host.cache().isCached(list.playlist.getItemUri(1)));
        // The toast is compared with the string resource rather than literal text.
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        launch();
        host.pick(row(list, 2), R.string.audio_context_menu_download_and_play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(2, host.player().getTrackIndex());
        // Download and play must play the same index from the local file, not from the stream.
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        // a saved playlist whose episode is served slowly: 8 KiB, then the rest once the test lets it go
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The handler announces 16384 bytes but sends
        // half, then waits on the latch for up to five seconds, so the download is still running
        // when the cancel arrives.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[8192]);
            } catch (InterruptedException | IOException e) {
                // the downloader went away
            }
        });
        slow.start();
        String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav";
        Playlist saved = new Playlist("Podcast21086/podcast_playlist_596037_341420_21086");
        saved.add(new AudioItem(TrackType.REMOTE, uri, "Slow episode", ""));
        // Saving a one-item playlist under this file name makes the launched list's row 0 the slow
        // episode, as the next assertion checks.
        new PlaylistStore(saved).save(host.app, "Podcast21086_playlist.json");
        launch();
        assertEquals("Slow episode", text(row(list, 0), R.id.title_text));
        // Pending work is started in a loop until the cache reports DOWNLOADING or five seconds
        // pass. This way the cancel below meets a running download.
        host.choose(row(list, 0), R.string.audio_context_menu_download);
        long end = System.currentTimeMillis() + 5000;
        while (host.cache().getStatus(uri) != CacheState.DOWNLOADING && System.currentTimeMillis() < end) host.startPending();
        // The cancel is sent while the server still holds back the second half. Only afterwards is
        // the latch released, so the handler can finish and the server can stop without delay.
        host.choose(row(list, 0), R.string.audio_context_menu_cancel_download);
        host.startPending();
        release.countDown();
        host.settle();
        slow.stop(0);
        // The status must end as CANCELLED, and no partial file may remain at the cache's path.
        assertEquals(CacheState.CANCELLED, host.cache().getStatus(uri));
        assertFalse(new File(host.cache().getFilePath(uri)).exists());
    }

    @Test
    public void repeatModeGoesToThePlayersPlaylistAndTheSettings() {
        launch();
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        // The chosen mode must reach the playlist the player holds. It must also be stored under
        // REPEAT_MODE in the preferences file named by the package prefix plus SoundBoardActivity.
        host.option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.player().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
        // Tapping the repeat indicator when all tracks repeat turns repeat off. Tapping the
        // shuffle indicator turns shuffle on.
        host.click(list, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, host.player().getPlaylist().repeatMode);
        host.click(list, R.id.indicator_shuffle_box);
        assertEquals(ShuffleMode.SHUFFLE, host.player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        launch();
        host.option(list, R.id.goto_current_track);
        // With nothing playing, the option only shows a toast. After row 2 is streamed, it starts
        // the episode screen with TRACK_INDEX 2.
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.pick(row(list, 2), R.string.audio_context_menu_stream);
        host.option(list, R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21086_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodeDescription() {
        launch();
        host.pick(row(list, 0), R.string.audio_context_menu_share);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the title, author and podcast name and ends with a space and
        // the episode's address. The middle part is not checked.
        assertTrue(text, text.startsWith("Listening to Episode 3 of podcast 21086 (Stub Author 21086, Podcast 21086, "));
        assertTrue(text, text.endsWith(" " + FIRST_ROW_URI));
    }

    @Test
    public void settingsAndAboutOpen() {
        launch();
        host.option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        host.option(list, R.id.menu_about);
        // The about dialog's message must equal the about_text resource.
        assertEquals(list.getString(R.string.about_text),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void episodeScreenPlaysSeeksPausesRewindsAndStops() {
        launch();
        Podcast21086_Episode episode = openEpisode(1);
        host.click(episode, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        // A seek to 12000 ms must put the player there and show as 0:12 in the current-time field.
        host.seek(episode, 12000);
        assertEquals(12000, host.player().getPosition());
        assertEquals("0:12", text(episode, R.id.time_current));
        host.click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        // Rewind while paused sets the position to exactly 0, and stop from the options menu ends
        // playback.
        host.option(episode, R.id.rewind);
        assertEquals(0, host.player().getPosition());
        host.option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void episodeScreenDownloadsAndDeletesItsEpisode() {
        launch();
        Podcast21086_Episode episode = openEpisode(0);
        host.option(episode, R.id.download);
        assertTrue(host.cache().isCached(FIRST_ROW_URI));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // The options menu is built and prepared by hand to check that delete becomes visible once
        // the episode is downloaded.
        Menu menu = new ContextMenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        // Delete is picked from the play button's context menu, after which the status field reads
        // "Deleted".
        host.pick(episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
        assertFalse(host.cache().isCached(FIRST_ROW_URI));
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() {
        launch();
        host.pick(row(list, 2), R.string.audio_context_menu_stream);
        host.option(list, R.id.refresh);
        // Refresh while row 2 plays must leave the player and the list sharing one playlist object
        // with index 2 current. That way, pausing row 2 still reaches the playing track.
        assertSame(list.playlist, host.player().getPlaylist());
        assertEquals(2, list.playlist.getCurrentIndex());
        host.pick(row(list, 2), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, host.player().getState());
    }

    @Test
    public void returningToTheListClearsStatesTheFilesAndPlayerNoLongerBear() {
        launch();
        String gone = list.playlist.getItemUri(0);
        String played = list.playlist.getItemUri(1);
        // Row 0 is marked cached at a path never written to. Row 1 is marked PLAYING while the
        // player is idle.
        host.cache().setPath(gone, new File(host.app.getFilesDir(), "gone.wav").getPath());
        host.cache().setCached(gone, true);
        host.cache().setStatus(played, CacheState.PLAYING);
        // Taking the list through pause, stop, restart and resume brings it back to the
        // foreground. There the unsupported cached flag and PLAYING state must be cleared, and row
        // 1 must show no status.
        listScreen.pause().stop().restart().resume();
        host.settle();
        assertFalse(host.cache().isCached(gone));
        assertEquals(CacheState.STOPPED, host.cache().getStatus(played));
        assertEquals("", text(row(list, 1), R.id.status_text));
    }
}
