package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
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
    private static final String EPISODE_2 = "http://localhost:8765/podcast21225-2.wav";

    private AppHost host;
    private ActivityController<Podcast21225> controller;
    private Podcast21225 list;

    @Before
    public void openList() throws Exception {
        FeedServer.start();
        host = new AppHost();
        controller = Robolectric.buildActivity(Podcast21225.class, new Intent(Intent.ACTION_MAIN)).setup();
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

    /** The groups of the context menu the list builds for a row. */
    private List<Integer> contextGroups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) groups.add((Integer) args[0]);
                    return method.getName().equals("findItem") ? null : proxy instanceof ContextMenu && method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        View row = list.getListView().getChildAt(position);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(row, position, position));
        return groups;
    }

    private void option(android.app.Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row and opens the episode screen from the intent the list started. */
    private Podcast21225_Episode openEpisode(int position) {
        shadowOf(list.getListView()).performItemClick(position);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21225_Episode.class.getName(), started.getComponent().getClassName());
        Podcast21225_Episode episode = Robolectric.buildActivity(Podcast21225_Episode.class, started).setup().get();
        host.settle();
        return episode;
    }

    private void seek(Podcast21225_Episode episode, int ms) {
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        host.settle();
    }

    @Test
    public void listShowsTheFeedEpisodes() {
        assertEquals(3, list.getListAdapter().getCount());
        TextView title = (TextView) list.getListView().getChildAt(0).findViewById(R.id.title_text);
        assertEquals("Episode 3 of podcast 21225", title.getText().toString());
        assertEquals(EPISODE_2, list.playlist.getItemUri(1));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Playlist before = list.playlist;
        option(list, R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals(PlaylistStatus.SAVED, Podcast21225_PlaylistManager.readStatus(list));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21225_Episode episode = openEpisode(1);
        assertEquals("Episode 2 of podcast 21225", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesPlaysAndStops() {
        context(14, 1);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(1, player().getTrackIndex());
        context(16, 1);
        assertEquals(PlayerState.Paused, player().getState());
        // a paused current row still offers stop and rewind
        List<Integer> groups = contextGroups(1);
        assertTrue(groups.toString(), groups.contains(17) && groups.contains(18));
        context(15, 1);
        assertEquals(PlayerState.Playing, player().getState());
        context(17, 1);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void buttonsDriveThePlayer() {
        click(list, R.id.play);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(0, player().getTrackIndex());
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
        assertTrue(cache().isCached(EPISODE_3));
        assertTrue(new File(cache().getFilePath(EPISODE_3)).exists());
        TextView status = (TextView) list.getListView().getChildAt(0).findViewById(R.id.status_text);
        assertEquals(CacheState.DOWNLOADED.getLabel(list), status.getText().toString());
        context(19, 0);
        assertFalse(cache().isCached(EPISODE_3));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        context(11, 1);
        assertTrue(cache().isCached(EPISODE_2));
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(1, player().getTrackIndex());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadReachesTheDownloader() {
        cache().setStatus(EPISODE_3, CacheState.DOWNLOADING);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(13);
        list.onContextItemSelected(item);
        Intent cancel = shadowOf(list.getApplication()).getNextStartedService();
        assertEquals(AppHost.PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_3, cancel.getStringExtra(AppHost.PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindStartsTheTrackAgain() {
        context(14, 0);
        player().seekTo(20000);
        host.settle();
        context(18, 0);
        assertTrue(player().getPosition() < 20000);
        assertEquals(0, cache().getProgress(EPISODE_3));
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
        assertEquals(Podcast21225_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisode() {
        context(4, 0);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 3 of podcast 21225 (Stub Author 21225, Podcast 21225, "));
        assertTrue(text, text.endsWith(") " + EPISODE_3));
    }

    @Test
    public void settingsAndAboutOpen() {
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.menu_about);
        assertEquals(Integer.valueOf(0), shadowOf(list).getLastShownDialogId());
    }

    @Test
    public void episodeScreenPlaysPausesSeeksRewindsAndStops() {
        Podcast21225_Episode episode = openEpisode(1);
        click(episode, R.id.play);
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(1, player().getTrackIndex());
        // the controls follow the player on any track, not only on the first
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        seek(episode, 12000);
        assertTrue(player().getPosition() >= 12000);
        click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, player().getState());
        assertEquals(CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        cache().setProgress(EPISODE_3, 5000);
        option(episode, R.id.rewind);
        assertTrue(player().getPosition() < 12000);
        // the rewound track's saved position is reset, not the first track's
        assertEquals(0, cache().getProgress(EPISODE_2));
        assertEquals(5000, cache().getProgress(EPISODE_3));
        option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void episodeScreenDownloadsAndDeletes() {
        Podcast21225_Episode episode = openEpisode(1);
        option(episode, R.id.download);
        assertTrue(cache().isCached(EPISODE_2));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        episode.onContextItemSelected(new RoboMenuItem(19));
        host.settle();
        assertFalse(cache().isCached(EPISODE_2));
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        // the deleted status gives way to the cache's status after 4.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodeDownloadAndPlayPlaysTheFileWhenItArrives() {
        Podcast21225_Episode episode = openEpisode(0);
        episode.onContextItemSelected(new RoboMenuItem(11));
        host.settle();
        assertTrue(cache().isCached(EPISODE_3));
        assertEquals(PlayerState.Playing, player().getState());
        assertEquals(0, player().getTrackIndex());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void episodeGoToCurrentTrackShowsThePlayingEpisode() {
        context(14, 2);
        Podcast21225_Episode episode = openEpisode(0);
        option(episode, R.id.goto_current_track);
        assertEquals("Episode 1 of podcast 21225", text(episode, R.id.title_text));
    }

    @Test
    public void episodeSeekOnAnotherTrackOnlyKeepsItsProgress() {
        context(14, 1);
        Podcast21225_Episode episode = openEpisode(0);
        seek(episode, 9000);
        assertTrue(player().getPosition() < 9000);
        assertEquals(9000, cache().getProgress(EPISODE_3));
    }

    @Test
    public void reloadedCacheForgetsADownloadWhoseFileIsGone() {
        context(12, 0);
        assertTrue(new File(cache().getFilePath(EPISODE_3)).delete());
        controller.stop().restart().start();
        host.settle();
        assertFalse(cache().isCached(EPISODE_3));
    }
}
