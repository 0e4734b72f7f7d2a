/*
 * Drives the Podcast21230 list activity and its episode activity under Robolectric against the
 * stub feed that FeedServer serves. The assertions cover what the screens show and the state of
 * the player and download cache reached through AppHost. Every test starts from the @Before, which
 * starts the feed server, creates a fresh AppHost, builds the list from the same intent the
 * action-bar navigation sends and settles the host. List tests act through row context-menu
 * groups, option items and button clicks; episode tests first open row 0 or 1 with
 * host.openEpisode and then act on that activity. Rows run newest first, so row 0 holds EP2 and
 * row 1 holds EP1.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static com.mivorio.dev341420.app596037.AppHost.navigationIntent;
import static com.mivorio.dev341420.app596037.AppHost.offered;
import static com.mivorio.dev341420.app596037.AppHost.playFor;
import static com.mivorio.dev341420.app596037.AppHost.row;
import static com.mivorio.dev341420.app596037.AppHost.rowMenu;
import static com.mivorio.dev341420.app596037.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Podcast21230's list and episode screens, started as the app starts them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21230Test {
    /**
     * Episode addresses on the stub server. The feed lists episode 2 first, so EP2 belongs to row
     * 0 and EP1 to row 1, and every test pairs a row index with an address this way.
     */
    private static final String EP2 = FeedServer.ADDRESS + "podcast21230-2.wav";
    private static final String EP1 = FeedServer.ADDRESS + "podcast21230-1.wav";

    /**
     * Created anew for each test; it gives access to the application, the player and the cache
     * that both screens act on.
     */
    private AppHost host;
    /**
     * Kept so that a test can later pause, stop, restart and resume the same list activity.
     */
    private ActivityController<Podcast21230> controller;
    private Podcast21230 list;
    /**
     * Set only by tests that open an episode screen, so episodeMenu can run only after openEpisode
     * has filled it.
     */
    private Podcast21230_Episode episode;

    @Before
    public void openTheList() throws Exception {
        // The stub feed has to be reachable before the list is built, because the list's rows come
        // from that feed.
        FeedServer.start();
        host = new AppHost();
        // As the action-bar navigation opens it from another podcast's screen.
        controller = Robolectric.buildActivity(Podcast21230.class, navigationIntent("Podcast21230", "Podcast 21230")).setup();
        list = controller.get();
        // The tests rely on this settle to find both feed rows already listed, without waiting
        // themselves.
        host.settle();
    }

    /** Long press on the episode's play button, then the item with that id. */
    private void episodeMenu(int id) {
        // Builds a real context menu as a long press would, anchored on the episode's play button
        // and with no menu info. It then selects the item whose group is Menu.NONE and whose id is
        // the one given, found through offered in that menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        episode.onContextItemSelected(offered(menu, Menu.NONE, id));
        // Settles so that whatever the selected item started has finished before the caller
        // asserts.
        host.settle();
    }

    // ---- the list

    @Test
    public void theListLoadsTheFeedAndShowsItsEpisodes() {
        // The stub feed has two episodes, and they are listed newest first.
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("Episode 2 of podcast 21230", text(row(list, 0), R.id.title_text));
        assertEquals("Episode 1 of podcast 21230", text(row(list, 1), R.id.title_text));
        // The date only has to be present; its format is not pinned down.
        assertFalse(text(row(list, 1), R.id.date_text).isEmpty());
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Playlist before = list.playlist;
        // Clearing first means that the broadcast matched below can only come from the refresh,
        // not from the load during setup.
        shadowOf(host.app).clearBroadcastIntents();
        host.option(list, R.id.refresh);
        // The match is by suffix, so the package part at the front of the action is not checked.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                i -> i.getAction().endsWith("Podcast21230.PlaylistManager.broadcast.PLAYLIST_EXPANDED")));
        // Identity check: refresh must install a new Playlist object, while the row count stays at
        // two.
        assertTrue(before != list.playlist);
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        episode = host.openEpisode(list, 1, Podcast21230_Episode.class);
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 1 of podcast 21230", text(screen, R.id.title_text));
        // The track text is the one-based position over the count, so index 1 of two rows reads "2
        // of 2".
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.description_text).startsWith("Episode 1 of the stub feed"));
    }

    @Test
    public void theRowMenuStreamsPausesAndStops() {
        // rowItem takes the context-menu group first and then the row. The assertions show group
        // 14 streaming row 1's episode, 16 pausing it and 17 stopping it.
        host.rowItem(list, 14, 1);
        assertTrue(host.player().isPlaying());
        assertEquals(EP1, host.player().getCurrentUrl());
        host.rowItem(list, 16, 1);
        assertTrue(host.player().isPaused());
        host.rowItem(list, 17, 1);
        assertTrue(host.player().isStopped());
    }

    @Test
    public void theButtonsPlayAndMoveThroughTheList() {
        // With nothing playing, play starts row 0 (EP2). Next then moves to row 1 (EP1) and prev
        // back to EP2, so here the player follows list order.
        host.click(list, R.id.play);
        assertEquals(EP2, host.player().getCurrentUrl());
        assertTrue(host.player().isPlaying());
        host.click(list, R.id.next);
        assertEquals(EP1, host.player().getCurrentUrl());
        host.click(list, R.id.prev);
        assertEquals(EP2, host.player().getCurrentUrl());
        host.click(list, R.id.pause);
        assertTrue(host.player().isPaused());
        host.click(list, R.id.stop);
        assertTrue(host.player().isStopped());
    }

    @Test
    public void downloadThenDeleteFromTheRowMenu() {
        // Group 12 downloads row 0's episode, and the row's status label then reads the downloaded
        // string. Group 19 deletes the file again.
        host.rowItem(list, 12, 0);
        assertTrue(host.cache().isCached(EP2));
        assertEquals(host.app.getString(R.string.status_downloaded), text(row(list, 0), R.id.status_text));
        host.rowItem(list, 19, 0);
        // The cache check and the toast are looked at only after the host has waited until EP2 is
        // no longer cached.
        host.awaitUncached(EP2);
        assertFalse(host.cache().isCached(EP2));
        assertEquals(host.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        // Group 11 downloads and then plays. getCurrentUrl still reports the episode's remote
        // address, while isPlayingLocalFile shows that the cached file is what plays.
        host.rowItem(list, 11, 1);
        assertTrue(host.cache().isCached(EP1));
        assertTrue(host.player().isPlaying());
        assertEquals(EP1, host.player().getCurrentUrl());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadIsOfferedWhileDownloadingAndCancelsIt() {
        // The status is forced to DOWNLOADING without a real download, before row 1's menu is
        // built and its group 13 item is picked. The last argument to offered is the row index.
        host.cache().setStatus(EP1, CacheState.DOWNLOADING);
        shadowOf(host.app).clearStartedServices();
        list.onContextItemSelected(offered(rowMenu(list, 1), 13, 1));
        // Cancel leaves the activity as a service intent to the downloader, carrying the episode's
        // address in the FROM_URI extra.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EP1, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindTakesTheEpisodeBackToTheStart() {
        host.rowItem(list, 14, 0);
        // Five seconds of playback followed by a pause (group 16) must leave at least 5000 ms of
        // saved progress. Rewind (group 18) must then reset both the saved progress and the player
        // position to 0.
        playFor(5);
        host.rowItem(list, 16, 0);
        assertTrue(host.cache().getProgress(EP2) >= 5000);
        host.rowItem(list, 18, 0);
        assertEquals(0, host.cache().getProgress(EP2));
        assertEquals(0, host.player().getPosition());
    }

    @Test
    public void repeatOptionsSetTheModeAndKeepIt() {
        host.rowItem(list, 14, 0);
        // The chosen mode must reach the playlist the player holds. It is also stored by enum name
        // under REPEAT_MODE in the SoundBoardActivity preferences file.
        host.option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.player().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        host.option(list, R.id.repeat_mode_single);
        // This is read through list.playlist rather than the player, so the list's own playlist
        // has to carry the mode too.
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.repeatMode);
        // A tap on the shuffle box sets the player to SHUFFLE.
        host.click(list, R.id.indicator_shuffle_box);
        assertEquals(ShuffleMode.SHUFFLE, host.player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeBeingPlayed() {
        // Before anything plays, go-to-current only shows a toast. Once row 1 streams, it starts
        // the episode activity with TRACK_INDEX 1; -1 is the default, so a missing extra would
        // fail the check.
        host.option(list, R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.rowItem(list, 14, 1);
        host.option(list, R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21230_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodeAndItsAddress() {
        // Group 4 shares row 1's episode with ACTION_SEND. The text holds the title followed by
        // the author and podcast in parentheses, and it ends with a space and the address.
        host.rowItem(list, 4, 1);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 1 of podcast 21230 (Stub Author 21230, Podcast 21230, "));
        assertTrue(text, text.endsWith(" " + EP1));
    }

    @Test
    public void settingsAndAboutOpen() {
        host.option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        host.option(list, R.id.menu_about);
        // The about item has to leave a dialog that is currently showing.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- the episode screen

    @Test
    public void episodePlayAndPauseButtons() {
        // Play and pause swap which button is visible: after play the pause button shows, and
        // after pause the play button shows.
        episode = host.openEpisode(list, 1, Podcast21230_Episode.class);
        host.click(episode, R.id.play);
        assertTrue(host.player().isPlaying());
        assertEquals(EP1, host.player().getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        host.click(episode, R.id.pause);
        assertTrue(host.player().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeSeekBarSeeksThePlayer() {
        episode = host.openEpisode(list, 0, Podcast21230_Episode.class);
        host.click(episode, R.id.play);
        // Seeking to 12000 ms moves the player and saves the same progress for EP2. The
        // current-time label shows minutes:seconds, so 12000 ms reads "0:12".
        host.seek(episode, 12000);
        assertEquals(12000, host.player().getPosition());
        assertEquals(12000, host.cache().getProgress(EP2));
        assertEquals("0:12", text(episode.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void episodeStopAndRewind() {
        episode = host.openEpisode(list, 0, Podcast21230_Episode.class);
        host.click(episode, R.id.play);
        playFor(4);
        // After four seconds of playback, id 18 in the play button's context menu rewinds the
        // position to 0. Stop then comes from the options menu.
        episodeMenu(18);
        assertEquals(0, host.player().getPosition());
        host.option(episode, R.id.stop);
        assertTrue(host.player().isStopped());
    }

    @Test
    public void episodeDownloadOptionDownloadsAndShowsIt() {
        episode = host.openEpisode(list, 1, Podcast21230_Episode.class);
        // The download option on the episode screen caches EP1 and updates this screen's own
        // status label to the downloaded string.
        host.option(episode, R.id.download);
        assertTrue(host.cache().isCached(EP1));
        assertEquals(host.app.getString(R.string.status_downloaded), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void episodeGoToCurrentTrackShowsTheEpisodeBeingPlayed() {
        // Row 0 plays while the screen shows row 1. Go-to-current then makes this same activity
        // instance show Episode 2's title.
        host.rowItem(list, 14, 0);
        episode = host.openEpisode(list, 1, Podcast21230_Episode.class);
        host.option(episode, R.id.goto_current_track);
        assertEquals("Episode 2 of podcast 21230", text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    // ---- the family's own rules

    @Test
    public void aDeletedNoticeGivesWayToTheCacheStateAfterFourAndAHalfSeconds() {
        episode = host.openEpisode(list, 1, Podcast21230_Episode.class);
        // Download first, then delete through the play button's context menu with id 19. The
        // status shows the deleted notice first, and after five seconds of playFor it gives way to
        // the cache's label.
        host.option(episode, R.id.download);
        episodeMenu(19);
        host.awaitUncached(EP1);
        View screen = episode.getWindow().getDecorView();
        assertEquals(host.app.getString(R.string.status_deleted), text(screen, R.id.status_text));
        playFor(5);
        // READY, the state of a deleted file, shows no label
        assertEquals("", text(screen, R.id.status_text));
    }

    @Test
    public void backOnTheListADownloadWhoseFileVanishedIsNoLongerCached() {
        host.rowItem(list, 12, 0);
        // The cached file is deleted straight from disk. A pause and stop followed by a restart
        // and resume of the same list must make the cache stop counting EP2 as cached.
        assertTrue(new File(host.cache().getFilePath(EP2)).delete());
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertFalse(host.cache().isCached(EP2));
    }
}
