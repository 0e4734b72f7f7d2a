package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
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
    private static final String EP2 = FeedServer.ADDRESS + "podcast21230-2.wav";
    private static final String EP1 = FeedServer.ADDRESS + "podcast21230-1.wav";

    private AppHost host;
    private ActivityController<Podcast21230> controller;
    private Podcast21230 list;
    private Podcast21230_Episode episode;

    @Before
    public void openTheList() throws Exception {
        FeedServer.start();
        host = new AppHost();
        // As the action-bar navigation opens it from another podcast's screen.
        Activity peer = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startNamedActivity(peer, "Podcast21230", "Podcast 21230");
        controller = Robolectric.buildActivity(Podcast21230.class, shadowOf(peer).getNextStartedActivity()).setup();
        list = controller.get();
        host.settle();
    }

    private AudioService player() {
        return host.service(PKG + "AudioService");
    }

    private AudioCacheService cache() {
        return host.service(PKG + "AudioCacheService");
    }

    private static MenuItem offered(Menu menu, int group, int id) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group && item.getItemId() == id) return item;
        }
        throw new AssertionError("not offered: group " + group + " id " + id);
    }

    /** Long press on a row, then the item of that group. */
    private void rowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        list.onContextItemSelected(offered(menu, group, position));
        host.settle();
    }

    /** Long press on the episode's play button, then the item with that id. */
    private void episodeMenu(int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        episode.onContextItemSelected(offered(menu, Menu.NONE, id));
        host.settle();
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        host.settle();
    }

    private void option(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        ListView view = list.getListView();
        return view.getAdapter().getView(position, null, view);
    }

    private static void play(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A tap on the row opens the episode screen with its index; it is started with that intent. */
    private void openEpisode(int position) {
        ListView view = list.getListView();
        view.performItemClick(row(position), position, position);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21230_Episode.class.getName(), started.getComponent().getClassName());
        episode = Robolectric.buildActivity(Podcast21230_Episode.class, started).setup().get();
        host.settle();
    }

    // ---- the list

    @Test
    public void theListLoadsTheFeedAndShowsItsEpisodes() {
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("Episode 2 of podcast 21230", text(row(0), R.id.title_text));
        assertEquals("Episode 1 of podcast 21230", text(row(1), R.id.title_text));
        assertFalse(text(row(1), R.id.date_text).isEmpty());
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Playlist before = list.playlist;
        shadowOf(host.app).clearBroadcastIntents();
        option(list, R.id.refresh);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
                i -> i.getAction().endsWith("Podcast21230.PlaylistManager.broadcast.PLAYLIST_EXPANDED")));
        assertTrue(before != list.playlist);
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        openEpisode(1);
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 1 of podcast 21230", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.description_text).startsWith("Episode 1 of the stub feed"));
    }

    @Test
    public void theRowMenuStreamsPausesAndStops() {
        rowMenu(1, 14);
        assertTrue(player().isPlaying());
        assertEquals(EP1, player().getCurrentUrl());
        rowMenu(1, 16);
        assertTrue(player().isPaused());
        rowMenu(1, 17);
        assertTrue(player().isStopped());
    }

    @Test
    public void theButtonsPlayAndMoveThroughTheList() {
        click(R.id.play);
        assertEquals(EP2, player().getCurrentUrl());
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals(EP1, player().getCurrentUrl());
        click(R.id.prev);
        assertEquals(EP2, player().getCurrentUrl());
        click(R.id.pause);
        assertTrue(player().isPaused());
        click(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void downloadThenDeleteFromTheRowMenu() {
        rowMenu(0, 12);
        assertTrue(cache().isCached(EP2));
        assertEquals(host.app.getString(R.string.status_downloaded), text(row(0), R.id.status_text));
        rowMenu(0, 19);
        long end = System.currentTimeMillis() + 5000;
        while (cache().isCached(EP2) && System.currentTimeMillis() < end) host.settle();
        assertFalse(cache().isCached(EP2));
        assertEquals(host.app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        rowMenu(1, 11);
        assertTrue(cache().isCached(EP1));
        assertTrue(player().isPlaying());
        assertEquals(EP1, player().getCurrentUrl());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadIsOfferedWhileDownloadingAndCancelsIt() {
        cache().setStatus(EP1, CacheState.DOWNLOADING);
        shadowOf(host.app).clearStartedServices();
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, 1, 1));
        list.onContextItemSelected(offered(menu, 13, 1));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EP1, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindTakesTheEpisodeBackToTheStart() {
        rowMenu(0, 14);
        play(5);
        rowMenu(0, 16);
        assertTrue(cache().getProgress(EP2) >= 5000);
        rowMenu(0, 18);
        assertEquals(0, cache().getProgress(EP2));
        assertEquals(0, player().getPosition());
    }

    @Test
    public void repeatOptionsSetTheModeAndKeepIt() {
        rowMenu(0, 14);
        option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player().getPlaylist().getRepeatMode());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodeBeingPlayed() {
        option(list, R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        rowMenu(1, 14);
        option(list, R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21230_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodeAndItsAddress() {
        rowMenu(1, 4);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 1 of podcast 21230 (Stub Author 21230, Podcast 21230, "));
        assertTrue(text, text.endsWith(" " + EP1));
    }

    @Test
    public void settingsAndAboutOpen() {
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.menu_about);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- the episode screen

    @Test
    public void episodePlayAndPauseButtons() {
        openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(player().isPlaying());
        assertEquals(EP1, player().getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        episode.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeSeekBarSeeksThePlayer() {
        openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertEquals(12000, player().getPosition());
        assertEquals(12000, cache().getProgress(EP2));
        assertEquals("0:12", text(episode.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void episodeStopAndRewind() {
        openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        host.settle();
        play(4);
        episodeMenu(18);
        assertEquals(0, player().getPosition());
        option(episode, R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void episodeDownloadOptionDownloadsAndShowsIt() {
        openEpisode(1);
        option(episode, R.id.download);
        assertTrue(cache().isCached(EP1));
        assertEquals(host.app.getString(R.string.status_downloaded), text(episode.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void episodeGoToCurrentTrackShowsTheEpisodeBeingPlayed() {
        rowMenu(0, 14);
        openEpisode(1);
        option(episode, R.id.goto_current_track);
        assertEquals("Episode 2 of podcast 21230", text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    // ---- the family's own rules

    @Test
    public void aDeletedNoticeGivesWayToTheCacheStateAfterFourAndAHalfSeconds() {
        openEpisode(1);
        option(episode, R.id.download);
        episodeMenu(19);
        long end = System.currentTimeMillis() + 5000;
        while (cache().isCached(EP1) && System.currentTimeMillis() < end) host.settle();
        View screen = episode.getWindow().getDecorView();
        assertEquals(host.app.getString(R.string.status_deleted), text(screen, R.id.status_text));
        play(5);
        // READY, the state of a deleted file, shows no label
        assertEquals("", text(screen, R.id.status_text));
    }

    @Test
    public void backOnTheListADownloadWhoseFileVanishedIsNoLongerCached() {
        rowMenu(0, 12);
        assertTrue(new File(cache().getFilePath(EP2)).delete());
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
        assertFalse(cache().isCached(EP2));
    }
}
