/*
 * Drives the Podcast21087 list and episode screens through Robolectric against the stub feed's two
 * episodes. The list is opened with the intent the action-bar navigation builds. Context-menu
 * actions are selected through the host by group number and row, and assertions read the player,
 * the download cache and the intents the screens start. openList gives each test a fresh feed
 * server, AppHost and list.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.navigationIntent;
import static com.mivorio.dev341420.app596037.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Podcast21087's list and episode screens, opened as the program opens them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21087Test {
    /**
     * The feed lists the newer episode first, so row 0 is episode 2 and row 1 is episode 1.
     */
    private static final String EPISODE_2 = "http://localhost:8765/podcast21087-2.wav";
    private static final String EPISODE_1 = "http://localhost:8765/podcast21087-1.wav";

    private AppHost host;
    private ActivityController<Podcast21087> controller;
    private Podcast21087 list;

    @Before
    public void openList() throws Exception {
        FeedServer.start();
        host = new AppHost();
        // As the action-bar navigation opens it from another podcast's screen.
        controller = Robolectric.buildActivity(Podcast21087.class, navigationIntent("Podcast21087", "Podcast 21087")).setup();
        list = controller.get();
        host.settle();
    }

    @Test
    public void listShowsTheFeedEpisodes() {
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals("Episode 2 of podcast 21087", text(list.getListView().getChildAt(0), R.id.title_text));
        // Checking row 1's address ties index 1 to episode 1, which later tests rely on.
        assertEquals(EPISODE_1, list.playlist.getItemUri(1));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Playlist before = list.playlist;
        host.option(list, R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(2, list.getListAdapter().getCount());
        // After the refetch the playlist manager must report the new playlist as saved.
        assertEquals(PlaylistStatus.SAVED, Podcast21087_PlaylistManager.readStatus(list));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21087_Episode episode = host.openEpisode(list, 1, Podcast21087_Episode.class);
        assertEquals("Episode 1 of podcast 21087", text(episode, R.id.title_text));
        // With two episodes, index 1 is the last one, shown as "2 of 2".
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        // Successive selections on row 1 take the player through Playing, Paused, Playing again
        // and Stopped, and the track index follows the row.
        host.rowItem(list, 14, 1);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        host.rowItem(list, 16, 1);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.rowItem(list, 14, 1);
        assertEquals(PlayerState.Playing, host.player().getState());
        host.rowItem(list, 17, 1);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void buttonsDriveThePlayer() {
        // Play with no track chosen starts at index 0.
        host.click(list, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(0, host.player().getTrackIndex());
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
    public void downloadKeepsTheEpisodeAndDeleteRemovesIt() {
        host.contextItem(list, 12, 0);
        assertTrue(host.cache().isCached(EPISODE_2));
        // Besides the cache flag, the file itself must exist, and row 0 shows CacheState's
        // downloaded label.
        assertTrue(new File(host.cache().getFilePath(EPISODE_2)).exists());
        assertEquals(CacheState.DOWNLOADED.getLabel(list), text(list.getListView().getChildAt(0), R.id.status_text));
        host.contextItem(list, 19, 0);
        assertFalse(host.cache().isCached(EPISODE_2));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        host.contextItem(list, 11, 1);
        assertTrue(host.cache().isCached(EPISODE_1));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadReachesTheDownloader() {
        // The status is set by hand so that cancel has a running download to act on. The menu item
        // carries only its group id and is passed straight to onContextItemSelected.
        host.cache().setStatus(EPISODE_2, CacheState.DOWNLOADING);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(13);
        list.onContextItemSelected(item);
        // Cancel reaches the downloader as a started service intent with the CANCEL action and the
        // episode's address under extra.FROM_URI.
        Intent cancel = shadowOf(list.getApplication()).getNextStartedService();
        assertEquals(AppHost.PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_2, cancel.getStringExtra(AppHost.PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindStartsTheTrackAgain() {
        host.contextItem(list, 14, 0);
        // The seek goes to the player directly. The rewind must then bring the position back and
        // reset episode 2's cached progress to 0.
        host.player().seekTo(20000);
        host.contextItem(list, 18, 0);
        assertTrue(host.player().getPosition() < 20000);
        assertEquals(0, host.cache().getProgress(EPISODE_2));
    }

    @Test
    public void repeatModesReachThePlayerAndAreKept() {
        host.contextItem(list, 14, 0);
        host.option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.player().getPlaylist().repeatMode);
        host.option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.player().getPlaylist().repeatMode);
        // The preference file name is spelled out in full here rather than built from AppHost.PKG.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        host.click(list, R.id.indicator_shuffle_box);
        assertEquals(ShuffleMode.SHUFFLE, host.player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        host.option(list, R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.contextItem(list, 14, 1);
        host.option(list, R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21087_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisode() {
        host.contextItem(list, 4, 0);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 2 of podcast 21087 (Stub Author 21087, Podcast 21087, "));
        assertTrue(text, text.endsWith(") " + EPISODE_2));
    }

    @Test
    public void settingsAndAboutOpen() {
        host.option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        host.option(list, R.id.menu_about);
        // The about option must show the activity-managed dialog whose id is DIALOG_INFORMATION.
        assertEquals(Integer.valueOf(Podcast21087.DIALOG_INFORMATION), shadowOf(list).getLastShownDialogId());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksAndStops() {
        Podcast21087_Episode episode = host.openEpisode(list, 0, Podcast21087_Episode.class);
        host.click(episode, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(0, host.player().getTrackIndex());
        host.seek(episode, 12000);
        // The check uses >= so that playback moving past the seek point still passes.
        assertTrue(host.player().getPosition() >= 12000);
        host.click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        // Pausing also puts the paused label into the episode screen's status field.
        assertEquals(CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        host.option(episode, R.id.rewind);
        assertTrue(host.player().getPosition() < 12000);
        host.option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void episodeScreenDownloadsAndDeletes() {
        Podcast21087_Episode episode = host.openEpisode(list, 1, Podcast21087_Episode.class);
        host.option(episode, R.id.download);
        assertTrue(host.cache().isCached(EPISODE_1));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        host.contextItem(episode, 0, 19);
        assertFalse(host.cache().isCached(EPISODE_1));
        // Deleting first shows the deleted status string in place of the cache's status.
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        // The deleted status gives way to the cache's status after 4.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodeSeekOnAnotherTrackOnlyKeepsItsProgress() {
        // Row 1 plays while the screen for row 0 is open. The seek to 9000 ms therefore leaves the
        // player short of that point and only stores 9000 as episode 2's progress.
        host.contextItem(list, 14, 1);
        Podcast21087_Episode episode = host.openEpisode(list, 0, Podcast21087_Episode.class);
        host.seek(episode, 9000);
        assertTrue(host.player().getPosition() < 9000);
        assertEquals(9000, host.cache().getProgress(EPISODE_2));
    }

    @Test
    public void reloadedCacheForgetsADownloadWhoseFileIsGone() {
        host.contextItem(list, 12, 0);
        assertTrue(new File(host.cache().getFilePath(EPISODE_2)).delete());
        // AsyncTasks run at once on the calling thread, so the cache reload that the restart
        // triggers finishes inside settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Stopping and restarting reloads the cache, which must forget the download whose file was
        // deleted above.
        controller.stop().restart().start();
        host.settle();
        assertFalse(host.cache().isCached(EPISODE_2));
    }
}
