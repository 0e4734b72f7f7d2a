/*
 * Exercises the Podcast21231 list and episode activities under Robolectric against the stub feed,
 * using the player and cache that AppHost exposes. The @Before builds the list from the navigation
 * intent, sets it up and settles the host, which gives three rows ordered newest first. The
 * private sent helper scans the broadcasts recorded by the application's shadow for a
 * PlaylistManager action. That lets a test tell whether the playlist was loaded from storage or
 * expanded from the feed. Besides play, download, share and menu actions, this file checks which
 * context-menu groups a row offers before and after a download. It also checks that a seek or
 * rewind on a track the player is not on changes only that track's saved progress.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static com.mivorio.dev341420.app596037.AppHost.groups;
import static com.mivorio.dev341420.app596037.AppHost.navigationIntent;
import static com.mivorio.dev341420.app596037.AppHost.offered;
import static com.mivorio.dev341420.app596037.AppHost.row;
import static com.mivorio.dev341420.app596037.AppHost.rowMenu;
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Podcast21231's list and episode screens, opened through the navigation against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21231Test {
    /**
     * Address of the feed's second episode, which sits in row 1 of the three newest-first rows.
     * The host and port are written out here instead of being taken from FeedServer.
     */
    private static final String EP1 = "http://localhost:8765/podcast21231-2.wav";
    /**
     * A fresh host for each test, giving the application, the player and the cache.
     */
    private AppHost host;
    /**
     * Kept so that nextStartLoadsTheSavedPlaylist can pause and stop this first list before
     * building a second one.
     */
    private ActivityController<Podcast21231> controller;
    private Podcast21231 list;

    @Before
    public void openFromTheNavigation() throws Exception {
        FeedServer.start();
        host = new AppHost();
        // Built from the intent the action-bar navigation sends, with setup and settle following
        // just after.
        controller = Robolectric.buildActivity(Podcast21231.class, navigationIntent("Podcast21231", "Podcast 21231"));
        list = controller.setup().get();
        host.settle();
    }

    /**
     * Returns true when any recorded broadcast's action equals this podcast's full PlaylistManager
     * action, package included. It returns false when nothing matches. Broadcasts from earlier
     * steps count too, so a caller clears the record first when only later ones matter.
     */
    private boolean sent(String broadcast) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((PKG + "Podcast21231.PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void expandsTheFeedAndShowsTheEpisodes() {
        // The stub feed has three episodes: row 0 is Episode 3 and row 2 is Episode 1. The
        // selected navigation index is asserted as it stands.
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("Episode 3 of podcast 21231", text(row(list, 0), R.id.title_text));
        assertEquals("Episode 1 of podcast 21231", text(row(list, 2), R.id.title_text));
        assertEquals(6, list.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        // The first list is stopped before a second list is built from the same intent. The second
        // list must report PLAYLIST_LOADED and no PLAYLIST_EXPANDED, and still list three rows.
        controller.pause().stop();
        host.settle();
        // Clearing here means sent only sees the second start's broadcasts, not the expansion done
        // during setup.
        shadowOf(host.app).clearBroadcastIntents();
        list = Robolectric.buildActivity(Podcast21231.class, navigationIntent("Podcast21231", "Podcast 21231")).setup().get();
        host.settle();
        assertTrue(sent("PLAYLIST_LOADED"));
        assertFalse(sent("PLAYLIST_EXPANDED"));
        assertEquals(3, list.getListAdapter().getCount());
    }

    /** Refresh expands the feed again; the new copy takes over the track the player is on. */
    @Test
    public void refreshKeepsThePlayingTrack() {
        // Row 1 plays before the refresh. Afterwards the list holds a new Playlist whose current
        // index is still 1, the player holds that same new object, and playback goes on.
        host.rowItem(list, 14, 1);
        Playlist before = list.playlist;
        host.option(list, R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals(1, list.playlist.getCurrentIndex());
        assertSame(list.playlist, host.player().getPlaylist());
        assertEquals(PlayerState.Playing, host.player().getState());
    }

    @Test
    public void tappingAnEpisodeOpensIt() {
        Podcast21231_Episode episode = host.openEpisode(list, 1, Podcast21231_Episode.class);
        assertEquals("Episode 2 of podcast 21231", text(episode, R.id.title_text));
        // Index 1 of three rows reads "2 of 3", and the stub file's total length shows as "0:01".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("0:01", text(episode, R.id.time_total));
    }

    @Test
    public void streamPauseStopAndRewindFromTheContextMenu() {
        // groups lists the context-menu groups row 1 offers before anything is cached: 11, 12, 14
        // and 4, in that order.
        assertEquals(List.of(11, 12, 14, 4), groups(list, 1));
        host.rowItem(list, 14, 1);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        // Seeking to 9000 ms and then pausing (group 16) must save exactly 9000 ms as the
        // episode's progress. Rewind (18) then puts the player at 0, and stop (17) ends playback.
        host.player().seekTo(9000);
        host.rowItem(list, 16, 1);
        assertEquals(PlayerState.Paused, host.player().getState());
        assertEquals(9000, host.cache().getProgress(EP1));
        host.rowItem(list, 18, 1);
        assertEquals(0, host.player().getPosition());
        host.rowItem(list, 17, 1);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    /** Without playback, next and previous move the list's selection; then play plays it, and they move the player. */
    @Test
    public void playerButtons() {
        // With nothing playing, next moves the list's selection rather than the player. Two
        // presses leave it at index 1, and play then starts that track.
        host.click(list, R.id.next);
        host.click(list, R.id.next);
        assertEquals(1, list.playlist.getCurrentIndex());
        host.click(list, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        // Once something plays, next and prev move the player's own track index, from 1 to 2 and
        // back to 1.
        host.click(list, R.id.next);
        assertEquals(2, host.player().getTrackIndex());
        host.click(list, R.id.prev);
        assertEquals(1, host.player().getTrackIndex());
        host.click(list, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        host.click(list, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        host.click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
    }

    @Test
    public void downloadThenDeleteFromTheList() {
        // Once row 1 is cached, its menu offers groups 15, 19 and 4 instead of the earlier list.
        // Delete (19) then uncaches the episode and shows a toast.
        host.rowItem(list, 12, 1);
        assertTrue(host.cache().isCached(EP1));
        assertEquals("Downloaded", text(row(list, 1), R.id.status_text));
        assertEquals(List.of(15, 19, 4), groups(list, 1));
        host.rowItem(list, 19, 1);
        assertFalse(host.cache().isCached(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayFromTheList() {
        // Group 11 on row 1 caches the episode and plays it from the local file, with the player
        // on track 1.
        host.rowItem(list, 11, 1);
        assertTrue(host.cache().isCached(EP1));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void cancelOfARunningDownloadGoesToTheDownloader() {
        // The status is forced to DOWNLOADING so that row 1's menu is built for a running
        // download. Its group 13 item then has to send the downloader a CANCEL service intent
        // carrying EP1.
        host.cache().setStatus(EP1, CacheState.DOWNLOADING);
        shadowOf(host.app).clearStartedServices();
        list.onContextItemSelected(offered(rowMenu(list, 1), 13, 1));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EP1, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    /** Rewinding a track the player is not on only clears its saved position. */
    @Test
    public void rewindOfAnotherTrackClearsItsPosition() {
        // Row 0 plays while row 1 has 5000 ms saved. Rewinding row 1 sets only that saved value to
        // 0 and leaves the player on track 0.
        host.rowItem(list, 14, 0);
        host.cache().setProgress(EP1, 5000);
        host.rowItem(list, 18, 1);
        assertEquals(0, host.cache().getProgress(EP1));
        assertEquals(0, host.player().getTrackIndex());
    }

    @Test
    public void repeatModes() {
        host.rowItem(list, 14, 0);
        host.option(list, R.id.repeat_mode_all);
        // The mode reaches the player's playlist and is stored by enum name under REPEAT_MODE.
        assertEquals(RepeatMode.ALL_TRACKS, host.player().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
        host.option(list, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, list.playlist.repeatMode);
        // Starting from OFF, one tap on the repeat box gives ONE_TRACK and shows the toast for
        // repeating the current episode.
        host.click(list, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.repeatMode);
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        host.click(list, R.id.indicator_shuffle_box);
        assertEquals(ShuffleMode.SHUFFLE, host.player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrack() {
        // Without playback this only shows a toast. After row 2 streams, it starts the episode
        // activity with TRACK_INDEX 2.
        host.option(list, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        host.rowItem(list, 14, 2);
        host.option(list, R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21231_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareAnEpisode() {
        // The whole shared text is pinned: "Listening to", the title, then author, podcast and
        // date in parentheses, then a space and EP1.
        host.rowItem(list, 4, 1);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2 of podcast 21231 (Stub Author 21231, Podcast 21231, Jan 13, 2025) " + EP1,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsAndAbout() {
        host.option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        host.option(list, R.id.menu_about);
        // The about item must show an AlertDialog, and it must still be showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void episodePlayPauseSeekRewindAndStop() {
        // On the episode screen, play brings up the pause button and the seek to 12000 ms reads
        // "0:12". Pause labels the status "Paused", rewind resets the label to "0:00", and stop
        // brings back the play button.
        Podcast21231_Episode episode = host.openEpisode(list, 1, Podcast21231_Episode.class);
        host.click(episode, R.id.play);
        assertEquals(PlayerState.Playing, host.player().getState());
        assertEquals(1, host.player().getTrackIndex());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        host.seek(episode, 12000);
        assertEquals(12000, host.player().getPosition());
        assertEquals("0:12", text(episode, R.id.time_current));
        host.click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, host.player().getState());
        assertEquals("Paused", text(episode, R.id.status_text));
        host.option(episode, R.id.rewind);
        assertEquals(0, host.player().getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        host.option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, host.player().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    /** Seeking on a track the player is not on moves only its saved position. */
    @Test
    public void episodeSeekOfAnotherTrackIsSaved() {
        host.rowItem(list, 14, 0);
        Podcast21231_Episode episode = host.openEpisode(list, 1, Podcast21231_Episode.class);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. The 7000 ms
        // is saved as row 1's progress while the player stays on track 0.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        assertEquals(7000, host.cache().getProgress(EP1));
        assertEquals(0, host.player().getTrackIndex());
    }

    /** With the download play mode, play downloads the episode and plays the file. */
    @Test
    public void episodeDownloadsAndPlays() {
        // commit writes synchronously, so the DOWNLOAD play mode is in place before the episode
        // screen is opened. Play then caches the file and plays it locally.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast21231_Episode episode = host.openEpisode(list, 1, Podcast21231_Episode.class);
        host.click(episode, R.id.play);
        assertTrue(host.cache().isCached(EP1));
        assertEquals(PlayerState.Playing, host.player().getState());
        assertTrue(host.player().isPlayingLocalFile());
    }

    @Test
    public void episodeDownloadDeleteAndGoToCurrentTrack() {
        // Row 2 plays throughout while the screen shows row 1, which is downloaded and then
        // deleted through its context menu. Go-to-current finally switches the same screen to
        // Episode 1, the track in row 2.
        host.rowItem(list, 14, 2);
        Podcast21231_Episode episode = host.openEpisode(list, 1, Podcast21231_Episode.class);
        host.option(episode, R.id.download);
        assertTrue(host.cache().isCached(EP1));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        host.contextItem(episode, 0, 19);
        assertFalse(host.cache().isCached(EP1));
        assertEquals("Deleted", text(episode, R.id.status_text));
        host.option(episode, R.id.goto_current_track);
        assertEquals("Episode 1 of podcast 21231", text(episode, R.id.title_text));
    }
}
