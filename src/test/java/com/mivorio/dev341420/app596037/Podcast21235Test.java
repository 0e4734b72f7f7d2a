package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Podcast21235's list and episode screens, opened as the program opens them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21235Test {
    private static final String EPISODE_2 = "http://localhost:8765/podcast21235-2.wav";
    private static final String EPISODE_1 = "http://localhost:8765/podcast21235-1.wav";

    private AppHost host;
    private ActivityController<Podcast21235> controller;
    private Podcast21235 list;

    @Before
    public void openList() throws Exception {
        FeedServer.start();
        Podcast21235_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        // As the action-bar navigation opens it from another podcast's screen.
        Activity peer = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startNamedActivity(peer, "Podcast21235", "Podcast 21235");
        controller = Robolectric.buildActivity(Podcast21235.class, shadowOf(peer).getNextStartedActivity()).setup();
        list = controller.get();
        host.settle();
    }

    private AudioService player() {
        return host.service(AppHost.PKG + "AudioService");
    }

    private AudioCacheService cache() {
        return host.service(AppHost.PKG + "AudioCacheService");
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        host.settle();
    }

    private void option(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row and opens the episode screen from the intent the list started. */
    private Podcast21235_Episode openEpisode(int position) {
        shadowOf(list.getListView()).performItemClick(position);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21235_Episode.class.getName(), started.getComponent().getClassName());
        Podcast21235_Episode episode = Robolectric.buildActivity(Podcast21235_Episode.class, started).setup().get();
        host.settle();
        return episode;
    }

    @Test
    public void listShowsTheFeedEpisodes() {
        assertEquals(2, list.getListAdapter().getCount());
        TextView title = (TextView) list.getListView().getChildAt(0).findViewById(R.id.title_text);
        assertEquals("Episode 2 of podcast 21235", title.getText().toString());
        assertEquals(EPISODE_1, list.playlist.getItemUri(1));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Playlist before = list.playlist;
        option(list, R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(PlaylistStatus.SAVED, Podcast21235_PlaylistManager.loadStatus(list));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21235_Episode episode = openEpisode(1);
        assertEquals("Episode 1 of podcast 21235", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        context(14, 1);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(1, player().getTrackIndex());
        context(16, 1);
        assertEquals(PlayerState.Paused, player().getState());
        context(15, 1);
        assertEquals(PlayerState.Playing, player().getState());
        context(17, 1);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void buttonsDriveThePlayer() {
        context(14, 0);
        click(list, R.id.next);
        assertEquals(1, player().getTrackIndex());
        click(list, R.id.prev);
        assertEquals(0, player().getTrackIndex());
        click(list, R.id.pause);
        assertEquals(PlayerState.Paused, player().getState());
        click(list, R.id.play);
        assertEquals(PlayerState.Playing, player().getState());
        click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void downloadKeepsTheEpisodeAndDeleteRemovesIt() {
        context(12, 0);
        assertTrue(cache().isCached(EPISODE_2));
        assertTrue(new File(cache().getFilePath(EPISODE_2)).exists());
        TextView status = (TextView) list.getListView().getChildAt(0).findViewById(R.id.status_text);
        assertEquals(CacheState.DOWNLOADED.getLabel(list), status.getText().toString());
        context(19, 0);
        assertFalse(cache().isCached(EPISODE_2));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        context(11, 1);
        assertTrue(cache().isCached(EPISODE_1));
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(1, player().getTrackIndex());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadReachesTheDownloader() {
        cache().setStatus(EPISODE_2, CacheState.DOWNLOADING);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(13);
        list.onContextItemSelected(item);
        Intent cancel = shadowOf(list.getApplication()).getNextStartedService();
        assertEquals(AppHost.PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_2, cancel.getStringExtra(AppHost.PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindStartsTheTrackAgain() {
        context(14, 0);
        player().seekTo(20000);
        context(18, 0);
        assertTrue(player().getPosition() < 20000);
        assertEquals(0, cache().getProgress(EPISODE_2));
    }

    @Test
    public void repeatModesReachThePlayerAndAreKept() {
        context(14, 0);
        option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, player().getPlaylist().getRepeatMode());
        option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player().getPlaylist().getRepeatMode());
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev341420.app596037.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        option(list, R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        context(14, 1);
        option(list, R.id.goto_current_track);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21235_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisode() {
        context(4, 0);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 2 of podcast 21235 (Stub Author 21235, Podcast 21235, "));
        assertTrue(text, text.endsWith(") " + EPISODE_2));
    }

    @Test
    public void settingsAndAboutOpen() {
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.menu_about);
        assertEquals(Integer.valueOf(0), shadowOf(list).getLastShownDialogId());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksAndStops() {
        Podcast21235_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(0, player().getTrackIndex());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertTrue(player().getPosition() >= 12000);
        click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, player().getState());
        assertEquals(CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        option(episode, R.id.rewind);
        assertTrue(player().getPosition() < 12000);
        option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void episodeScreenDownloadsAndDeletes() {
        Podcast21235_Episode episode = openEpisode(1);
        option(episode, R.id.download);
        assertTrue(cache().isCached(EPISODE_1));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        episode.onContextItemSelected(new RoboMenuItem(19));
        host.settle();
        assertFalse(cache().isCached(EPISODE_1));
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        // The deleted status gives way to the cache's status after 4.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodeScreenDownloadsAndPlays() {
        Podcast21235_Episode episode = openEpisode(0);
        episode.onContextItemSelected(new RoboMenuItem(11));
        host.settle();
        assertTrue(cache().isCached(EPISODE_2));
        assertEquals(PlayerState.Playing, player().getState());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void episodeGoToCurrentTrackShowsThePlayingOne() {
        context(14, 1);
        Podcast21235_Episode episode = openEpisode(0);
        option(episode, R.id.goto_current_track);
        assertEquals("2 of 2", text(episode, R.id.track_text));
    }

    @Test
    public void pausedTimeBlinksAndPlayingTimeStays() {
        Podcast21235_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        click(episode, R.id.pause);
        TextView time = (TextView) episode.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(time.getVisibility() != before);
        click(episode, R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(android.view.View.VISIBLE, time.getVisibility());
    }

    @Test
    public void episodeSeekOnAnotherTrackOnlyKeepsItsProgress() {
        context(14, 1);
        Podcast21235_Episode episode = openEpisode(0);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 9000, true);
        host.settle();
        assertTrue(player().getPosition() < 9000);
        assertEquals(9000, cache().getProgress(EPISODE_2));
    }

    @Test
    public void reloadedCacheForgetsADownloadWhoseFileIsGone() {
        context(12, 0);
        assertTrue(new File(cache().getFilePath(EPISODE_2)).delete());
        controller.stop().restart().start();
        host.settle();
        assertFalse(cache().isCached(EPISODE_2));
    }
}
