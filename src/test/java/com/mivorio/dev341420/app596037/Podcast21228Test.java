package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Podcast21228's list and episode screens, opened as the navigation opens them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21228Test {
    private static final String NEWEST = "http://localhost:8765/podcast21228-3.wav";
    private AppHost host;
    private ActivityController<Podcast21228> controller;
    private Podcast21228 list;
    private ListView rows;

    @Before
    public void openTheList() throws Exception {
        FeedServer.start();
        host = new AppHost();
        openList();
    }

    /** As the action-bar navigation opens it from another podcast's screen. */
    private void openList() {
        Activity peer = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startNamedActivity(peer, "Podcast21228", "Podcast 21228");
        controller = Robolectric.buildActivity(Podcast21228.class, shadowOf(peer).getNextStartedActivity()).setup();
        list = controller.get();
        host.settle();
        rows = list.getListView();
    }

    /** Back to the list from another screen; the cache sync task runs at once. */
    private void returnToList() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.stop().restart().start();
        host.settle();
    }

    private View row(int position) {
        rows.measure(1000, 1000);
        rows.layout(0, 0, 1000, 1000);
        return rows.getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Long-presses a row of the list, or a view of the episode screen, and picks the context item titled so. */
    private void contextItem(View view, int title) {
        if (view.getParent() == rows) rows.showContextMenuForChild(view); else view.showContextMenu();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(host.app.getString(title))) {
                shadowOf(items).performItemClick(i);
                host.settle();
                return;
            }
        }
        fail("no context item " + host.app.getString(title));
    }

    private void option(Activity screen, int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        host.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private Podcast21228_Episode openEpisode(int position) {
        shadowOf(rows).performItemClick(position);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21228_Episode.class.getName(), started.getComponent().getClassName());
        Podcast21228_Episode episode = Robolectric.buildActivity(Podcast21228_Episode.class, started).setup().get();
        host.settle();
        return episode;
    }

    private AudioService player() {
        return host.service(PKG + "AudioService");
    }

    private AudioCacheService cache() {
        return host.service(PKG + "AudioCacheService");
    }

    @Test
    public void listShowsTheFeedEpisodes() {
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Episode 3 of podcast 21228", text(row(0), R.id.title_text));
        assertEquals("Episode 1 of podcast 21228", text(row(2), R.id.title_text));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        shadowOf(host.app).clearBroadcastIntents();
        option(list, R.id.refresh);
        boolean expanded = false;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            expanded |= sent.getAction().equals(PKG + "Podcast21228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        }
        assertTrue(expanded);
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21228_Episode episode = openEpisode(1);
        assertEquals("Episode 2 of podcast 21228", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        contextItem(row(0), R.string.audio_context_menu_stream);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(NEWEST, player().getCurrentUrl());
        contextItem(row(0), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, player().getState());
        contextItem(row(0), R.string.audio_context_menu_stop);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void buttonsPlayStepAndStop() {
        click(list, R.id.play); // no episode chosen yet: the first
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(0, player().getTrackIndex());
        click(list, R.id.next);
        assertEquals(1, player().getTrackIndex());
        click(list, R.id.prev);
        assertEquals(0, player().getTrackIndex());
        click(list, R.id.pause);
        assertEquals(PlayerState.Paused, player().getState());
        click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void downloadKeepsTheEpisodeForLater() {
        contextItem(row(1), R.string.audio_context_menu_download);
        String uri = list.playlist_.getItemUri(1);
        assertTrue(cache().isCached(uri));
        assertTrue(new File(cache().getFilePath(uri)).exists());
        assertEquals(PlayerState.Stopped, player().getState());
        assertEquals("Downloaded", text(row(1), R.id.status_text));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        contextItem(row(0), R.string.audio_context_menu_download_and_play);
        assertTrue(cache().isCached(NEWEST));
        assertEquals(PlayerState.Playing, player().getState());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        contextItem(row(0), R.string.audio_context_menu_download);
        String path = cache().getFilePath(NEWEST);
        contextItem(row(0), R.string.audio_context_menu_delete);
        assertFalse(cache().isCached(NEWEST));
        assertFalse(new File(path).exists());
        assertEquals(host.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDownloadIsOfferedWhileDownloadingAndStopsIt() throws InterruptedException {
        cache().startDownload(NEWEST, false, false);
        host.startPending();
        // run the main thread's work one task at a time until the downloader has said DOWNLOADING
        long end = System.currentTimeMillis() + 5000;
        while (cache().getStatus(NEWEST) != CacheState.DOWNLOADING && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask(); else Thread.sleep(5);
        }
        rows.showContextMenuForChild(row(0));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        MenuItem cancel = (MenuItem) items.getAdapter().getItem(0);
        assertEquals(host.app.getString(R.string.audio_context_menu_cancel_download), cancel.getTitle());
        shadowOf(items).performItemClick(0);
        Intent sent = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", sent.getAction());
        assertEquals(NEWEST, sent.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindGoesBackToTheStart() {
        contextItem(row(0), R.string.audio_context_menu_stream);
        player().seekTo(5000);
        host.settle();
        contextItem(row(0), R.string.audio_context_menu_rewind);
        assertTrue(player().getPosition() < 1000); // the player's clock runs on while the menu shows
        assertEquals(0, cache().getProgress(NEWEST));
    }

    @Test
    public void repeatModesReachThePlayerAndTheSettings() {
        contextItem(row(0), R.string.audio_context_menu_stream);
        option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player().getPlaylist().getRepeatMode());
        option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, player().getPlaylist().getRepeatMode());
        option(list, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, player().getPlaylist().getRepeatMode());
        assertEquals("OFF", host.app.getSharedPreferences(PKG + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        option(list, R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        contextItem(row(2), R.string.audio_context_menu_stream);
        option(list, R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21228_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
    }

    /** The share text names author, channel and date in that order (describeItem's getName/getArtist were artist/album). */
    @Test
    public void shareSendsTheEpisodeWithAuthorChannelAndDate() {
        contextItem(row(0), R.string.audio_context_menu_share);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 3 of podcast 21228 (Stub Author 21228, Podcast 21228, "));
        assertTrue(text, text.endsWith(") " + NEWEST));
    }

    @Test
    public void settingsAndAboutOpen() {
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.menu_about);
        assertEquals(host.app.getString(R.string.about_text),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void episodeScreenPlaysSeeksPausesAndStops() {
        Podcast21228_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertEquals(12, player().getPosition() / 1000);
        assertEquals("0:12", text(episode, R.id.time_current));
        click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, player().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, player().getState());
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodeScreenRewindsAndGoesToTheCurrentTrack() {
        contextItem(row(0), R.string.audio_context_menu_stream);
        player().seekTo(7000);
        host.settle();
        Podcast21228_Episode episode = openEpisode(2);
        option(episode, R.id.rewind);
        assertTrue(player().getPosition() < 1000);
        option(episode, R.id.goto_current_track);
        assertEquals("Episode 3 of podcast 21228", text(episode, R.id.title_text));
    }

    @Test
    public void episodeContextMenuDownloadsAndPlays() {
        Podcast21228_Episode episode = openEpisode(0);
        contextItem(episode.findViewById(R.id.play), R.string.audio_context_menu_download_and_play);
        assertTrue(cache().isCached(NEWEST));
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    /** After "Deleted" the status line returns to the cache state 4.5 s later (ReceiverStateUpdater). */
    @Test
    public void episodeScreenDownloadsAndDeletes() {
        Podcast21228_Episode episode = openEpisode(1);
        option(episode, R.id.download);
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(cache().isCached(episode.getCurrentUrl()));
        option(episode, R.id.delete);
        assertEquals("Deleted", text(episode, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        assertEquals("", text(episode, R.id.status_text));
    }

    /** On its next start the list's cache sync marks the episode the player streams (CacheSyncTask). */
    @Test
    public void reopenedListShowsTheStreamingEpisode() {
        contextItem(row(1), R.string.audio_context_menu_stream);
        returnToList();
        assertEquals("Streaming", text(row(1), R.id.status_text));
    }

    /** A download whose file went away is no longer taken as cached once the list syncs with the cache. */
    @Test
    public void reopenedListForgetsADownloadWhoseFileIsGone() {
        contextItem(row(2), R.string.audio_context_menu_download);
        String uri = list.playlist_.getItemUri(2);
        assertTrue(new File(cache().getFilePath(uri)).delete());
        returnToList();
        assertFalse(cache().isCached(uri));
    }
}
