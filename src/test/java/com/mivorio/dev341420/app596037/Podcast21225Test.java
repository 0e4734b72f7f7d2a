/*
 * Drives the Podcast21225 list and episode screens through Robolectric against the stub feed's
 * three episodes, starting the list from a plain MAIN intent. It covers the list's context menu,
 * buttons and options menu. It then covers the episode screen on tracks other than the first: its
 * controls, rewind, seek, download and play, and the jump to the playing episode. The player,
 * download cache and recorded intents are read through the fresh AppHost each test gets.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.groups;
import static com.mivorio.dev341420.app596037.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Podcast21225's list and episode screens, opened as the program opens them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21225Test {
    // the feed lists the newest episode first
    private static final String EPISODE_3 = "http://localhost:8765/podcast21225-3.wav";
    /**
     * Row 1, the second newest episode.
     */
    private static final String EPISODE_2 = "http://localhost:8765/podcast21225-2.wav";

    private AppHost host;
    private ActivityController<Podcast21225> controller;
    private Podcast21225 list;

    @Before
    public void openList() throws Exception {
        FeedServer.start();
        host = new AppHost();
        // The list starts from a MAIN intent with no extras.
        controller = Robolectric.buildActivity(Podcast21225.class, new Intent(Intent.ACTION_MAIN)).setup();
        list = controller.get();
        host.settle();
    }

    @Test
    public void listShowsTheFeedEpisodes() {
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("Episode 3 of podcast 21225", text(list.getListView().getChildAt(0), R.id.title_text));
        assertEquals(EPISODE_2, list.playlist.getItemUri(1));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Playlist before = list.playlist;
        host.option(list, R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(3, list.getListAdapter().getCount());
        // The refetched playlist must also be marked as saved by the playlist manager.
        assertEquals(PlaylistStatus.SAVED, Podcast21225_PlaylistManager.readStatus(list));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21225_Episode episode = host.openEpisode(list, 1, Podcast21225_Episode.class);
        assertEquals("Episode 2 of podcast 21225", text(episode, R.id.title_text));
        // Index 1 of three is shown as "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesPlaysAndStops() {
        // Successive selections on row 1 take the player through Playing, Paused, Playing again
        // and Stopped.
        host.rowItem(list, 14, 1);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        host.rowItem(list, 16, 1);
        assertEquals(PlayerState.Paused, host.player().getState());
        // a paused current row still offers stop and rewind
        List<Integer> groups = groups(list, 1);
        // Two groups must both be offered for the paused row. The list of groups goes into the
        // failure message.
        assertTrue(groups.toString(), groups.contains(17) && groups.contains(18));
        host.rowItem(list, 14, 1);
        assertEquals(PlayerState.Playing, host.player().getState());
        host.rowItem(list, 17, 1);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void buttonsDriveThePlayer() {
        host.click(list, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        // Play with no track chosen starts at index 0.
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
        assertTrue(host.cache().isCached(EPISODE_3));
        // The cache flag and the file on disk must both be present, and row 0 shows the downloaded
        // label.
        assertTrue(new File(host.cache().getFilePath(EPISODE_3)).exists());
        assertEquals(CacheState.DOWNLOADED.getLabel(list), text(list.getListView().getChildAt(0), R.id.status_text));
        host.contextItem(list, 19, 0);
        assertFalse(host.cache().isCached(EPISODE_3));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        host.contextItem(list, 11, 1);
        assertTrue(host.cache().isCached(EPISODE_2));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadReachesTheDownloader() {
        // The status is set by hand so that cancel has a running download to act on. The menu item
        // carries only its group id and is passed straight to onContextItemSelected.
        host.cache().setStatus(EPISODE_3, CacheState.DOWNLOADING);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(13);
        list.onContextItemSelected(item);
        Intent cancel = shadowOf(list.getApplication()).getNextStartedService();
        // Cancel reaches the downloader as a started service intent carrying episode 3's address
        // under extra.FROM_URI.
        assertEquals(AppHost.PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_3, cancel.getStringExtra(AppHost.PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindStartsTheTrackAgain() {
        host.contextItem(list, 14, 0);
        host.player().seekTo(20000);
        host.settle();
        host.contextItem(list, 18, 0);
        assertTrue(host.player().getPosition() < 20000);
        // Rewind must also reset episode 3's cached progress to 0.
        assertEquals(0, host.cache().getProgress(EPISODE_3));
    }

    @Test
    public void repeatModesReachThePlayerAndAreKept() {
        host.contextItem(list, 14, 0);
        host.option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.player().getPlaylist().repeatMode);
        host.option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.player().getPlaylist().repeatMode);
        // The chosen mode is stored under REPEAT_MODE in the preferences file named in full here.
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
        assertEquals(Podcast21225_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisode() {
        host.contextItem(list, 4, 0);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 3 of podcast 21225 (Stub Author 21225, Podcast 21225, "));
        assertTrue(text, text.endsWith(") " + EPISODE_3));
    }

    @Test
    public void settingsAndAboutOpen() {
        host.option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        host.option(list, R.id.menu_about);
        // The about option must show the activity-managed dialog with id 0.
        assertEquals(Integer.valueOf(0), shadowOf(list).getLastShownDialogId());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsAndStops() {
        Podcast21225_Episode episode = host.openEpisode(list, 1, Podcast21225_Episode.class);
        host.click(episode, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        // the controls follow the player on any track, not only on the first
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        host.seek(episode, 12000);
        assertTrue(host.player().getPosition() >= 12000);
        host.click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        assertEquals(CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        // Episode 3 gets a saved position of 5000 ms before episode 2 is rewound. The checks below
        // then show that the rewind changed only the track the screen shows.
        host.cache().setProgress(EPISODE_3, 5000);
        host.option(episode, R.id.rewind);
        assertTrue(host.player().getPosition() < 12000);
        // the rewound track's saved position is reset, not the first track's
        assertEquals(0, host.cache().getProgress(EPISODE_2));
        assertEquals(5000, host.cache().getProgress(EPISODE_3));
        host.option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void episodeScreenDownloadsAndDeletes() {
        Podcast21225_Episode episode = host.openEpisode(list, 1, Podcast21225_Episode.class);
        host.option(episode, R.id.download);
        assertTrue(host.cache().isCached(EPISODE_2));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        // Deleting first shows the deleted status string, which the looper later replaces.
        host.contextItem(episode, 0, 19);
        assertFalse(host.cache().isCached(EPISODE_2));
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        // the deleted status gives way to the cache's status after 4.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodeDownloadAndPlayPlaysTheFileWhenItArrives() {
        Podcast21225_Episode episode = host.openEpisode(list, 0, Podcast21225_Episode.class);
        // Download and play from row 0's episode screen must play index 0 from the local file once
        // it has downloaded.
        host.contextItem(episode, 0, 11);
        assertTrue(host.cache().isCached(EPISODE_3));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(0, host.player().getTrackIndex());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void episodeGoToCurrentTrackShowsThePlayingEpisode() {
        // Row 2 holds the oldest episode, episode 1. After it starts playing, going to the current
        // track from row 0's screen must retitle that screen to episode 1.
        host.contextItem(list, 14, 2);
        Podcast21225_Episode episode = host.openEpisode(list, 0, Podcast21225_Episode.class);
        host.option(episode, R.id.goto_current_track);
        assertEquals("Episode 1 of podcast 21225", text(episode, R.id.title_text));
    }

    @Test
    public void episodeSeekOnAnotherTrackOnlyKeepsItsProgress() {
        // Row 1 plays while row 0's screen is open. The seek to 9000 ms therefore only stores
        // episode 3's progress and leaves the player short of that point.
        host.contextItem(list, 14, 1);
        Podcast21225_Episode episode = host.openEpisode(list, 0, Podcast21225_Episode.class);
        host.seek(episode, 9000);
        assertTrue(host.player().getPosition() < 9000);
        assertEquals(9000, host.cache().getProgress(EPISODE_3));
    }

    @Test
    public void reloadedCacheForgetsADownloadWhoseFileIsGone() {
        host.contextItem(list, 12, 0);
        assertTrue(new File(host.cache().getFilePath(EPISODE_3)).delete());
        // The AsyncTask executor is left unchanged here, yet the restart alone must still make the
        // cache forget the download whose file was deleted.
        controller.stop().restart().start();
        host.settle();
        assertFalse(host.cache().isCached(EPISODE_3));
    }
}
