/*
 * Drives Podcast21228's list screen and its episode screen through Robolectric against the stub
 * feed, which has three episodes with the newest at row 0. setUp starts FeedServer and opens the
 * list through the navigation intent. The ActivityController is kept so returnToList can stop,
 * restart and start the same activity and run its cache sync synchronously. Actions go through
 * AppHost helpers. Results come from the shared player and cache, the row and screen views, and
 * Robolectric's records of broadcasts, started services and activities, toasts and dialogs. Some
 * tests also step the main looper or its clock directly to catch an intermediate state or a
 * delayed update.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static com.mivorio.dev341420.app596037.AppHost.navigationIntent;
import static com.mivorio.dev341420.app596037.AppHost.row;
import static com.mivorio.dev341420.app596037.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
    /**
     * Row 0 holds the third, newest episode, so row and track 0 stream this address.
     */
    private static final String NEWEST = "http://localhost:8765/podcast21228-3.wav";
    private AppHost host;
    /**
     * The controller is kept so the same activity instance can be taken through stop and restart
     * later.
     */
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
        controller = Robolectric.buildActivity(Podcast21228.class, navigationIntent("Podcast21228", "Podcast 21228")).setup();
        list = controller.get();
        host.settle();
        rows = list.getListView();
    }

    /** Back to the list from another screen; the cache sync task runs at once. */
    private void returnToList() {
        // Making AsyncTasks run on the calling thread means the list's sync has finished before
        // the lifecycle calls return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stop, restart and start replay a return from another screen without creating a new
        // activity.
        controller.stop().restart().start();
        host.settle();
    }

    @Test
    public void listShowsTheFeedEpisodes() {
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Episode 3 of podcast 21228", text(row(list, 0), R.id.title_text));
        assertEquals("Episode 1 of podcast 21228", text(row(list, 2), R.id.title_text));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        // Earlier broadcasts are cleared so the loop below only sees what the refresh sent.
        shadowOf(host.app).clearBroadcastIntents();
        host.option(list, R.id.refresh);
        boolean expanded = false;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            // The flag is set if any broadcast after the refresh announced the expanded playlist;
            // the order does not matter.
            expanded |= sent.getAction().equals(PKG + "Podcast21228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        }
        assertTrue(expanded);
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21228_Episode episode = host.openEpisode(list, 1, Podcast21228_Episode.class);
        assertEquals("Episode 2 of podcast 21228", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(NEWEST, host.player().getCurrentUrl());
        host.pick(row(list, 0), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.pick(row(list, 0), R.string.audio_context_menu_stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void buttonsPlayStepAndStop() {
        host.click(list, R.id.play); // no episode chosen yet: the first
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(0, host.player().getTrackIndex());
        host.click(list, R.id.next);
        assertEquals(1, host.player().getTrackIndex());
        host.click(list, R.id.prev);
        assertEquals(0, host.player().getTrackIndex());
        host.click(list, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void downloadKeepsTheEpisodeForLater() {
        host.pick(row(list, 1), R.string.audio_context_menu_download);
        // The uri is read from the playlist so the assertion follows whatever the feed gives row
        // 1.
        String uri = list.playlist_.getItemUri(1);
        assertTrue(host.cache().isCached(uri));
        assertTrue(new File(host.cache().getFilePath(uri)).exists());
        // A plain download does not start playback.
        assertEquals(PlayerState.Stopped, host.player().getState());
        assertEquals("Downloaded", text(row(list, 1), R.id.status_text));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        host.pick(row(list, 0), R.string.audio_context_menu_download_and_play);
        assertTrue(host.cache().isCached(NEWEST));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void deleteDownloadRemovesTheFile() {
        host.pick(row(list, 0), R.string.audio_context_menu_download);
        String path = host.cache().getFilePath(NEWEST);
        host.pick(row(list, 0), R.string.audio_context_menu_delete);
        assertFalse(host.cache().isCached(NEWEST));
        assertFalse(new File(path).exists());
        assertEquals(host.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelDownloadIsOfferedWhileDownloadingAndStopsIt() throws InterruptedException {
        // The download is queued, and its pending service start is then handed on so the
        // downloader can run.
        host.cache().startDownload(NEWEST, false, false);
        host.startPending();
        // run the main thread's work one task at a time until the downloader has said DOWNLOADING
        long end = System.currentTimeMillis() + 5000;
        while (host.cache().getStatus(NEWEST) != CacheState.DOWNLOADING && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask(); else Thread.sleep(5);
        }
        rows.showContextMenuForChild(row(list, 0));
        // The context menu appears as an AlertDialog whose list holds the menu items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // While downloading, cancel must be the first entry.
        MenuItem cancel = (MenuItem) items.getAdapter().getItem(0);
        assertEquals(host.app.getString(R.string.audio_context_menu_cancel_download), cancel.getTitle());
        shadowOf(items).performItemClick(0);
        Intent sent = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", sent.getAction());
        assertEquals(NEWEST, sent.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindGoesBackToTheStart() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        host.player().seekTo(5000);
        host.settle();
        host.pick(row(list, 0), R.string.audio_context_menu_rewind);
        assertTrue(host.player().getPosition() < 1000); // the player's clock runs on while the menu shows
        // Rewind also sets the saved progress back to zero.
        assertEquals(0, host.cache().getProgress(NEWEST));
    }

    @Test
    public void repeatModesReachThePlayerAndTheSettings() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        host.option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.player().getPlaylist().repeatMode);
        host.option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.player().getPlaylist().repeatMode);
        host.option(list, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, host.player().getPlaylist().repeatMode);
        // The null default makes a missing REPEAT_MODE key fail rather than pass.
        assertEquals("OFF", host.app.getSharedPreferences(PKG + "SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        host.click(list, R.id.indicator_shuffle_box);
        assertEquals(ShuffleMode.SHUFFLE, host.player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        host.option(list, R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.pick(row(list, 2), R.string.audio_context_menu_stream);
        host.option(list, R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21228_Episode.class.getName(), started.getComponent().getClassName());
        // Row 2 is streaming, so the episode screen is asked to open on track 2.
        assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
    }

    /** The share text names author, channel and date in that order (describeItem's getName/getArtist were artist/album). */
    @Test
    public void shareSendsTheEpisodeWithAuthorChannelAndDate() {
        host.pick(row(list, 0), R.string.audio_context_menu_share);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The date between the channel and the closing parenthesis is not checked; only the prefix
        // and the trailing episode address are fixed.
        assertTrue(text, text.startsWith("Listening to Episode 3 of podcast 21228 (Stub Author 21228, Podcast 21228, "));
        assertTrue(text, text.endsWith(") " + NEWEST));
    }

    @Test
    public void settingsAndAboutOpen() {
        host.option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        host.option(list, R.id.menu_about);
        assertEquals(host.app.getString(R.string.about_text),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void episodeScreenPlaysSeeksPausesAndStops() {
        Podcast21228_Episode episode = host.openEpisode(list, 0, Podcast21228_Episode.class);
        host.click(episode, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Playing from the network shows "Streaming" in the status line.
        assertEquals("Streaming", text(episode, R.id.status_text));
        host.seek(episode, 12000);
        // Integer division lets any position from 12000 to 12999 ms pass, since the clock runs on
        // after the seek.
        assertEquals(12, host.player().getPosition() / 1000);
        assertEquals("0:12", text(episode, R.id.time_current));
        host.click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        // After pausing, the play button is shown again.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        host.option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
        // Once stopped, the status line is empty.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodeScreenRewindsAndGoesToTheCurrentTrack() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        // Track 0 is at seven seconds before the episode screen opens on track 2.
        host.player().seekTo(7000);
        host.settle();
        Podcast21228_Episode episode = host.openEpisode(list, 2, Podcast21228_Episode.class);
        host.option(episode, R.id.rewind);
        // Rewind acts on the player's current track, not only the one this screen shows.
        assertTrue(host.player().getPosition() < 1000);
        host.option(episode, R.id.goto_current_track);
        // Going to the current track brings the screen to the playing, newest episode.
        assertEquals("Episode 3 of podcast 21228", text(episode, R.id.title_text));
    }

    @Test
    public void episodeContextMenuDownloadsAndPlays() {
        Podcast21228_Episode episode = host.openEpisode(list, 0, Podcast21228_Episode.class);
        host.pick(episode.findViewById(R.id.play), R.string.audio_context_menu_download_and_play);
        assertTrue(host.cache().isCached(NEWEST));
        assertEquals(PlayerState.Playing, host.player().getState());
        // Playing the downloaded file shows "Playing", where streaming shows "Streaming".
        assertEquals("Playing", text(episode, R.id.status_text));
    }

    /** After "Deleted" the status line returns to the cache state 4.5 s later (ReceiverStateUpdater). */
    @Test
    public void episodeScreenDownloadsAndDeletes() {
        Podcast21228_Episode episode = host.openEpisode(list, 1, Podcast21228_Episode.class);
        host.option(episode, R.id.download);
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertTrue(host.cache().isCached(episode.getCurrentUrl()));
        host.option(episode, R.id.delete);
        assertEquals("Deleted", text(episode, R.id.status_text));
        // Advancing the looper's clock by 4600 ms passes the delay, so the clear runs without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        assertEquals("", text(episode, R.id.status_text));
    }

    /** On its next start the list's cache sync marks the episode the player streams (CacheSyncTask). */
    @Test
    public void reopenedListShowsTheStreamingEpisode() {
        host.pick(row(list, 1), R.string.audio_context_menu_stream);
        returnToList();
        // The sync marks row 1, the row being streamed.
        assertEquals("Streaming", text(row(list, 1), R.id.status_text));
    }

    /** A download whose file went away is no longer taken as cached once the list syncs with the cache. */
    @Test
    public void reopenedListForgetsADownloadWhoseFileIsGone() {
        host.pick(row(list, 2), R.string.audio_context_menu_download);
        String uri = list.playlist_.getItemUri(2);
        // The file is deleted directly, so only the sync on return can find that it is gone.
        assertTrue(new File(host.cache().getFilePath(uri)).delete());
        returnToList();
        assertFalse(host.cache().isCached(uri));
    }
}
