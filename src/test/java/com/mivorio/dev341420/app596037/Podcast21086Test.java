package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Podcast21086's list and episode screens, started as the launcher starts them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21086Test {
    private static final String FIRST_ROW_URI = FeedServer.ADDRESS + "podcast21086-3.wav";
    private AppHost host;
    private ActivityController<Podcast21086> listScreen;
    private Podcast21086 list;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        FeedServer.start();
        host = new AppHost();
        player = host.service(PKG + "AudioService");
        cache = host.service(PKG + "AudioCacheService");
    }

    /** Starts the screen that the launcher's intent names, and lets its playlist load. */
    private void launch() {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        listScreen = Robolectric.buildActivity(Podcast21086.class, intent).setup();
        list = listScreen.get();
        host.settle();
    }

    /** Long-presses the view and picks the context item with that title, then lets the work run. */
    private void pick(View view, int title) {
        choose(view, title);
        host.settle();
    }

    private void choose(View view, int title) {
        assertTrue(view.showContextMenu());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(list.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no context item " + list.getString(title));
    }

    private View row(int position) {
        ListView view = list.getListView();
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        return view.getChildAt(position);
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        host.settle();
    }

    private void option(int id) {
        shadowOf(list).clickMenuItem(id);
        host.settle();
    }

    private Podcast21086_Episode openEpisode(int position) {
        shadowOf(list.getListView()).performItemClick(position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        listScreen.pause();
        Podcast21086_Episode episode = Robolectric.buildActivity(Podcast21086_Episode.class, intent).setup().get();
        listScreen.stop();
        host.settle();
        return episode;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private static void playFor(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void theLauncherOpensTheListWithTheFeedsEpisodes() {
        launch();
        assertEquals(3, list.getListView().getAdapter().getCount());
        assertEquals("Episode 3 of podcast 21086", rowText(0, R.id.title_text));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        launch();
        Playlist before = list.playlist;
        option(R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(3, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        launch();
        Podcast21086_Episode episode = openEpisode(1);
        assertEquals("Episode 2 of podcast 21086", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        launch();
        pick(row(0), R.string.audio_context_menu_stream);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(FIRST_ROW_URI, player.getCurrentUrl());
        pick(row(0), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, player.getState());
        pick(row(0), R.string.audio_context_menu_stop);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void buttonsPlayPauseStopAndMoveBetweenEpisodes() {
        launch();
        pick(row(0), R.string.audio_context_menu_stream);
        click(R.id.next);
        assertEquals(1, player.getTrackIndex());
        click(R.id.prev);
        assertEquals(0, player.getTrackIndex());
        click(R.id.pause);
        assertEquals(PlayerState.Paused, player.getState());
        click(R.id.play);
        assertEquals(PlayerState.Playing, player.getState());
        click(R.id.stop);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void rewindFromTheListGoesBackToTheStart() {
        launch();
        pick(row(0), R.string.audio_context_menu_stream);
        playFor(5);
        pick(row(0), R.string.audio_context_menu_rewind);
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void downloadKeepsTheEpisodeAndDeleteRemovesIt() {
        launch();
        pick(row(1), R.string.audio_context_menu_download);
        assertTrue(cache.isCached(list.playlist.getItemUri(1)));
        assertEquals("Downloaded", rowText(1, R.id.status_text));
        pick(row(1), R.string.audio_context_menu_delete);
        assertFalse(cache.isCached(list.playlist.getItemUri(1)));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        launch();
        pick(row(2), R.string.audio_context_menu_download_and_play);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(2, player.getTrackIndex());
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        // a saved playlist whose episode is served slowly: 8 KiB, then the rest once the test lets it go
        CountDownLatch release = new CountDownLatch(1);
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
        new PlaylistStore(saved).save(host.app, "Podcast21086_playlist.json");
        launch();
        assertEquals("Slow episode", rowText(0, R.id.title_text));
        choose(row(0), R.string.audio_context_menu_download);
        long end = System.currentTimeMillis() + 5000;
        while (cache.getStatus(uri) != CacheState.DOWNLOADING && System.currentTimeMillis() < end) host.startPending();
        choose(row(0), R.string.audio_context_menu_cancel_download);
        host.startPending();
        release.countDown();
        host.settle();
        slow.stop(0);
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void repeatModeGoesToThePlayersPlaylistAndTheSettings() {
        launch();
        pick(row(0), R.string.audio_context_menu_stream);
        option(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player.getPlaylist().getRepeatMode());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        launch();
        option(R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        pick(row(2), R.string.audio_context_menu_stream);
        option(R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21086_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodeDescription() {
        launch();
        pick(row(0), R.string.audio_context_menu_share);
        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 3 of podcast 21086 (Stub Author 21086, Podcast 21086, "));
        assertTrue(text, text.endsWith(" " + FIRST_ROW_URI));
    }

    @Test
    public void settingsAndAboutOpen() {
        launch();
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(R.id.menu_about);
        assertEquals(list.getString(R.string.about_text),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void episodeScreenPlaysSeeksPausesRewindsAndStops() {
        launch();
        Podcast21086_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(1, player.getTrackIndex());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertEquals(12000, player.getPosition());
        assertEquals("0:12", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(PlayerState.Paused, player.getState());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.settle();
        assertEquals(0, player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void episodeScreenDownloadsAndDeletesItsEpisode() {
        launch();
        Podcast21086_Episode episode = openEpisode(0);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.settle();
        assertTrue(cache.isCached(FIRST_ROW_URI));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        pick(episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
        assertFalse(cache.isCached(FIRST_ROW_URI));
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingEpisodeCurrent() {
        launch();
        pick(row(2), R.string.audio_context_menu_stream);
        option(R.id.refresh);
        assertSame(list.playlist, player.getPlaylist());
        assertEquals(2, list.playlist.getCurrentIndex());
        pick(row(2), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, player.getState());
    }

    @Test
    public void returningToTheListClearsStatesTheFilesAndPlayerNoLongerBear() {
        launch();
        String gone = list.playlist.getItemUri(0);
        String played = list.playlist.getItemUri(1);
        cache.setPath(gone, new File(host.app.getFilesDir(), "gone.wav").getPath());
        cache.setCached(gone, true);
        cache.setStatus(played, CacheState.PLAYING);
        listScreen.pause().stop().restart().resume();
        host.settle();
        assertFalse(cache.isCached(gone));
        assertEquals(CacheState.STOPPED, cache.getStatus(played));
        assertEquals("", rowText(1, R.id.status_text));
    }
}
