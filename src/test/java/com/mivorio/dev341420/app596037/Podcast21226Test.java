/*
 * Drives Podcast21226's list screen and its episode screen through Robolectric as a user would,
 * against the stub feed server, and checks what reaches the shared player, the download cache, the
 * settings and the system. Each test starts from setUp, which starts FeedServer, clears the
 * playlist manager's current playlist and opens the list through the navigation intent. Actions go
 * through AppHost helpers: context-menu entries, button clicks, options items and seeks. Results
 * are read back from host.player(), host.cache(), the row views and Robolectric's shadows of
 * toasts, dialogs and started intents. Row 0 always pairs with EPISODE_2 and row 1 with EPISODE_1.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static com.mivorio.dev341420.app596037.AppHost.navigationIntent;
import static com.mivorio.dev341420.app596037.AppHost.playFor;
import static com.mivorio.dev341420.app596037.AppHost.row;
import static com.mivorio.dev341420.app596037.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Podcast 21226: its list and episode screens as the user drives them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21226Test {
    /**
     * The feed lists the newer episode first, so EPISODE_2 is row and track 0 and EPISODE_1 is row
     * and track 1; this is why EPISODE_1's screen reads "2 of 2".
     */
    private static final String EPISODE_2 = FeedServer.ADDRESS + "podcast21226-2.wav";
    private static final String EPISODE_1 = FeedServer.ADDRESS + "podcast21226-1.wav";
    private AppHost host;
    private Podcast21226 list;

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        // The current playlist is set through a static call, so it is cleared before the list
        // opens; otherwise a playlist left by an earlier test could be in place when this one
        // starts.
        Podcast21226_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        list = openList();
    }

    /** Opens the list as the action bar's navigation does. */
    private Podcast21226 openList() {
        Intent intent = navigationIntent("Podcast21226", "Podcast 21226");
        // setup() takes the activity through create, start and resume, as a real launch from the
        // navigation would.
        Podcast21226 screen = Robolectric.buildActivity(Podcast21226.class, intent).setup().get();
        // The list must settle before it is returned, because the tests read the adapter's two
        // rows straight away.
        host.settle();
        return screen;
    }

    /** A download the downloader has started and not finished: its request is taken, its start reported. */
    private void downloading(String uri) {
        // The download request is queued first, so the cache has an entry for the uri before the
        // DOWNLOADING broadcast names it.
        host.cache().startDownload(uri, false, false);
        // The service start made by the download request is dropped here, so a later
        // getNextStartedService returns the cancel intent and not this request.
        shadowOf(host.app).clearStartedServices();
        // The broadcast stands in for the downloader reporting progress: it carries the source uri
        // and the cache's own target path, so the cache can match it to the queued entry and show
        // it as downloading.
        host.app.sendBroadcast(new Intent(PKG + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(host.app.getPackageName()).putExtra(PKG + "extra.FROM_URI", uri)
                .putExtra(PKG + "extra.TO_PATH", host.cache().getFilePath(uri)));
        host.settle();
    }

    @Test
    public void listOpensFromTheNavigationWithTheFeedsEpisodes() {
        // Opening through the navigation intent leaves the action bar's drop-down on this
        // podcast's entry.
        assertEquals(3, list.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("Episode 2 of podcast 21226", text(row(list, 0), R.id.title_text));
        assertEquals("Episode 1 of podcast 21226", text(row(list, 1), R.id.title_text));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Playlist before = list.playlist;
        host.option(list, R.id.refresh);
        // Refresh must build a new Playlist object, not keep the old one; the same feed still
        // gives two rows.
        assertNotSame(before, list.playlist);
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21226_Episode episode = host.openEpisode(list, 1, Podcast21226_Episode.class);
        assertEquals("Episode 1 of podcast 21226", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("2 of 2", text(episode.getWindow().getDecorView(), R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(EPISODE_2, host.player().getCurrentUrl());
        host.pick(row(list, 0), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.pick(row(list, 0), R.string.audio_context_menu_stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void listButtonsSelectPlayPauseStopAndMove() {
        // Pressing next before anything plays does not move the starting point: play still starts
        // at track 0.
        host.click(list, R.id.next);
        host.click(list, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(0, host.player().getTrackIndex());
        host.click(list, R.id.next);
        assertEquals(EPISODE_1, host.player().getCurrentUrl());
        host.click(list, R.id.prev);
        assertEquals(EPISODE_2, host.player().getCurrentUrl());
        host.click(list, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void episodeButtonsPlayAndPauseItsTrackAndStopEndsIt() {
        Podcast21226_Episode episode = host.openEpisode(list, 1, Podcast21226_Episode.class);
        host.click(episode, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(EPISODE_1, host.player().getCurrentUrl());
        // While the track plays the pause button is shown in place of play.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        host.click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayerAndKeepsThePosition() {
        Podcast21226_Episode episode = host.openEpisode(list, 0, Podcast21226_Episode.class);
        host.click(episode, R.id.play);
        host.seek(episode, 12000);
        // The player's clock keeps running after the seek, so the position is only required to lie
        // within one second of 12000 ms.
        assertTrue(Math.abs(host.player().getPosition() - 12000) < 1000);
        // 12000 ms is shown as minutes and seconds, 0:12.
        assertEquals("0:12", text(episode.getWindow().getDecorView(), R.id.time_current));
        // The seek also stores 12000 as the episode's saved progress in the cache.
        assertEquals(12000, host.cache().getProgress(EPISODE_2));
    }

    @Test
    public void downloadCachesTheEpisodeAndDeleteRemovesIt() {
        host.pick(row(list, 1), R.string.audio_context_menu_download);
        assertEquals(CacheState.DOWNLOADED, host.cache().getStatus(EPISODE_1));
        assertTrue(new File(host.cache().getFilePath(EPISODE_1)).exists());
        assertEquals(CacheState.DOWNLOADED.getLabel(list), text(row(list, 1), R.id.status_text));
        host.pick(row(list, 1), R.string.audio_context_menu_delete);
        // Deleting finishes after the menu returns, so the test waits until the cache no longer
        // holds the episode before checking the file and the toast.
        host.awaitUncached(EPISODE_1);
        assertFalse(host.cache().isCached(EPISODE_1));
        assertFalse(new File(host.cache().getFilePath(EPISODE_1)).exists());
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        host.pick(row(list, 0), R.string.audio_context_menu_download_and_play);
        // Download-and-play must cache the file and then play it from local storage, not stream
        // it.
        assertTrue(host.cache().isCached(EPISODE_2));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(EPISODE_2, host.player().getCurrentUrl());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadReachesTheDownloader() {
        // The episode must already show as downloading, or its menu would not offer the cancel
        // entry.
        downloading(EPISODE_1);
        host.choose(row(list, 1), R.string.audio_context_menu_cancel_download);
        // The cancel reaches the downloader as a service start with the CANCEL action and the
        // episode's uri as FROM_URI.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_1, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindGoesBackToTheStart() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        // Three seconds of playback move the position past zero, so the rewind below has something
        // to undo.
        playFor(3);
        assertTrue(host.player().getPosition() > 0);
        host.pick(row(list, 0), R.string.audio_context_menu_rewind);
        assertTrue(host.player().getPosition() < 1000);
        // Rewind resets both the player's position and the progress saved in the cache.
        assertEquals(0, host.cache().getProgress(EPISODE_2));
    }

    @Test
    public void repeatModeGoesToThePlayersPlaylistAndTheSettings() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        host.option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, host.player().getPlaylist().repeatMode);
        // The chosen repeat mode is written by its enum name under REPEAT_MODE in the
        // SoundBoardActivity preferences file; the empty default makes a missing key fail.
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
        host.option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, host.player().getPlaylist().repeatMode);
        // The shuffle indicator toggles shuffle on the player when tapped.
        host.click(list, R.id.indicator_shuffle_box);
        assertEquals(ShuffleMode.SHUFFLE, host.player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        host.option(list, R.id.goto_current_track);
        // With nothing playing, the option only shows a toast and opens no screen.
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.pick(row(list, 1), R.string.audio_context_menu_stream);
        host.option(list, R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21226_Episode.class.getName(), intent.getComponent().getClassName());
        // Row 1 is streaming, so the episode screen opens on track 1; the default of -1 makes a
        // missing extra fail.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodeAndItsAddress() {
        host.pick(row(list, 0), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Only the title and the trailing episode address are checked; the text is passed as the
        // message so a failure shows it.
        assertTrue(text, text.contains("Episode 2 of podcast 21226") && text.endsWith(EPISODE_2));
    }

    @Test
    public void settingsAndAboutOpenFromTheMenu() {
        host.option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        host.option(list, R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // About is a dialog on the list itself, not a new activity.
        assertTrue(about.isShowing());
        assertEquals(list.getString(R.string.about_text), shadowOf(about).getMessage().toString());
    }

    @Test
    public void episodeDownloadsAndDeletesItsTrackAndTheDeletedNoticeClears() {
        Podcast21226_Episode episode = host.openEpisode(list, 1, Podcast21226_Episode.class);
        View screen = episode.getWindow().getDecorView();
        // The episode screen downloads its own track from the options menu.
        host.option(episode, R.id.download);
        assertTrue(host.cache().isCached(EPISODE_1));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(screen, R.id.status_text));
        // Delete is reached through the context menu on the episode's play button.
        host.pick(episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
        host.awaitUncached(EPISODE_1);
        // Right after deletion the status line shows the deleted notice instead of a cache state.
        assertEquals(episode.getString(R.string.status_deleted), text(screen, R.id.status_text));
        playFor(5);
        // Five seconds of playback are enough for the notice to be cleared to an empty status.
        assertEquals("", text(screen, R.id.status_text));
    }

    @Test
    public void episodeCancelDownloadReachesTheDownloader() {
        Podcast21226_Episode episode = host.openEpisode(list, 0, Podcast21226_Episode.class);
        downloading(EPISODE_2);
        // The episode screen offers cancel as an options-menu item, clicked through the activity's
        // shadow.
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_2, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void inDownloadModeTheEpisodesPlayButtonDownloadsThenPlaysTheFile() {
        // The play mode is committed before the episode opens, so its play button downloads first
        // and then plays the local file.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast21226_Episode episode = host.openEpisode(list, 0, Podcast21226_Episode.class);
        host.click(episode, R.id.play);
        assertTrue(host.cache().isCached(EPISODE_2));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void episodeRewindsAndGoesToTheCurrentTrack() {
        host.pick(row(list, 0), R.string.audio_context_menu_stream);
        playFor(3);
        // Track 0 is playing while the screen opens on track 1.
        Podcast21226_Episode episode = host.openEpisode(list, 1, Podcast21226_Episode.class);
        View screen = episode.getWindow().getDecorView();
        // Going to the current track reloads this screen on the playing episode instead of
        // starting another activity, so the title and the "1 of 2" counter change in place.
        host.option(episode, R.id.goto_current_track);
        assertEquals("Episode 2 of podcast 21226", text(screen, R.id.title_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        host.option(episode, R.id.rewind);
        assertTrue(host.player().getPosition() < 1000);
        // After the rewind the elapsed-time label is back at 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void reopeningTheListForgetsADownloadWhoseFileIsGone() {
        host.pick(row(list, 1), R.string.audio_context_menu_download);
        // The file is removed behind the cache's back, so the cache still lists the episode as
        // downloaded.
        assertTrue(new File(host.cache().getFilePath(EPISODE_1)).delete());
        // Opening the list again makes it check its episodes against their files; the removal
        // finishes later, hence the wait before the check.
        list = openList();
        host.awaitUncached(EPISODE_1);
        assertFalse(host.cache().isCached(EPISODE_1));
    }
}
