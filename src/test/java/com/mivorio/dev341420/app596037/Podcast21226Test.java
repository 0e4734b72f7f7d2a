package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Podcast 21226: its list and episode screens as the user drives them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21226Test {
    private static final String EPISODE_2 = FeedServer.ADDRESS + "podcast21226-2.wav";
    private static final String EPISODE_1 = FeedServer.ADDRESS + "podcast21226-1.wav";
    private AppHost host;
    private Podcast21226 list;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        Podcast21226_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        list = openList();
        player = host.service(PKG + "AudioService");
        cache = host.service(PKG + "AudioCacheService");
    }

    /** Opens the list as the action bar's navigation does. */
    private Podcast21226 openList() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startNamedActivity(other, "Podcast21226", "Podcast 21226");
        Intent intent = shadowOf(other).getNextStartedActivity();
        Podcast21226 screen = Robolectric.buildActivity(Podcast21226.class, intent).setup().get();
        host.settle();
        return screen;
    }

    private View row(int position) {
        ListView view = list.getListView();
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        return view.getChildAt(position);
    }

    /** Long-presses the view and picks the context item with that title, without running what it sends. */
    private void choose(Activity screen, View view, int title) {
        assertTrue(view.showContextMenu());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(screen.getString(title))) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no context item " + screen.getString(title));
    }

    private void pick(View view, int title) {
        pick(list, view, title);
    }

    private void pick(Activity screen, View view, int title) {
        choose(screen, view, title);
        host.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void option(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private Podcast21226_Episode openEpisode(int position) {
        shadowOf(list.getListView()).performItemClick(position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast21226_Episode episode = Robolectric.buildActivity(Podcast21226_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void playFor(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private void awaitUncached(String uri) {
        long end = System.currentTimeMillis() + 5000;
        while (cache.isCached(uri) && System.currentTimeMillis() < end) host.settle();
    }

    /** A download the downloader has started and not finished: its request is taken, its start reported. */
    private void downloading(String uri) {
        cache.startDownload(uri, false, false);
        shadowOf(host.app).clearStartedServices();
        host.app.sendBroadcast(new Intent(PKG + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(host.app.getPackageName()).putExtra(PKG + "extra.FROM_URI", uri)
                .putExtra(PKG + "extra.TO_PATH", cache.getFilePath(uri)));
        host.settle();
    }

    @Test
    public void listOpensFromTheNavigationWithTheFeedsEpisodes() {
        assertEquals(3, list.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("Episode 2 of podcast 21226", text(row(0), R.id.title_text));
        assertEquals("Episode 1 of podcast 21226", text(row(1), R.id.title_text));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Playlist before = list.playlist;
        option(list, R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(2, list.getListView().getAdapter().getCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        Podcast21226_Episode episode = openEpisode(1);
        assertEquals("Episode 1 of podcast 21226", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals("2 of 2", text(episode.getWindow().getDecorView(), R.id.track_text));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() {
        pick(row(0), R.string.audio_context_menu_stream);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(EPISODE_2, player.getCurrentUrl());
        pick(row(0), R.string.audio_context_menu_pause);
        assertEquals(PlayerState.Paused, player.getState());
        pick(row(0), R.string.audio_context_menu_stop);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void listButtonsSelectPlayPauseStopAndMove() {
        click(list, R.id.next);
        click(list, R.id.play);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(0, player.getTrackIndex());
        click(list, R.id.next);
        assertEquals(EPISODE_1, player.getCurrentUrl());
        click(list, R.id.prev);
        assertEquals(EPISODE_2, player.getCurrentUrl());
        click(list, R.id.pause);
        assertEquals(PlayerState.Paused, player.getState());
        click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void episodeButtonsPlayAndPauseItsTrackAndStopEndsIt() {
        Podcast21226_Episode episode = openEpisode(1);
        click(episode, R.id.play);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(EPISODE_1, player.getCurrentUrl());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, player.getState());
        option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayerAndKeepsThePosition() {
        Podcast21226_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertTrue(Math.abs(player.getPosition() - 12000) < 1000);
        assertEquals("0:12", text(episode.getWindow().getDecorView(), R.id.time_current));
        assertEquals(12000, cache.getProgress(EPISODE_2));
    }

    @Test
    public void downloadCachesTheEpisodeAndDeleteRemovesIt() {
        pick(row(1), R.string.audio_context_menu_download);
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(EPISODE_1));
        assertTrue(new File(cache.getFilePath(EPISODE_1)).exists());
        assertEquals(CacheState.DOWNLOADED.getLabel(list), text(row(1), R.id.status_text));
        pick(row(1), R.string.audio_context_menu_delete);
        awaitUncached(EPISODE_1);
        assertFalse(cache.isCached(EPISODE_1));
        assertFalse(new File(cache.getFilePath(EPISODE_1)).exists());
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        pick(row(0), R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isCached(EPISODE_2));
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(EPISODE_2, player.getCurrentUrl());
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void cancelDownloadReachesTheDownloader() {
        downloading(EPISODE_1);
        choose(list, row(1), R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_1, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void rewindGoesBackToTheStart() {
        pick(row(0), R.string.audio_context_menu_stream);
        playFor(3);
        assertTrue(player.getPosition() > 0);
        pick(row(0), R.string.audio_context_menu_rewind);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getProgress(EPISODE_2));
    }

    @Test
    public void repeatModeGoesToThePlayersPlaylistAndTheSettings() {
        pick(row(0), R.string.audio_context_menu_stream);
        option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player.getPlaylist().getRepeatMode());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        option(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, player.getPlaylist().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        option(list, R.id.goto_current_track);
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        pick(row(1), R.string.audio_context_menu_stream);
        option(list, R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21226_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareSendsTheEpisodeAndItsAddress() {
        pick(row(0), R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Episode 2 of podcast 21226") && text.endsWith(EPISODE_2));
    }

    @Test
    public void settingsAndAboutOpenFromTheMenu() {
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(list.getString(R.string.about_text), shadowOf(about).getMessage().toString());
    }

    @Test
    public void episodeDownloadsAndDeletesItsTrackAndTheDeletedNoticeClears() {
        Podcast21226_Episode episode = openEpisode(1);
        View screen = episode.getWindow().getDecorView();
        option(episode, R.id.download);
        assertTrue(cache.isCached(EPISODE_1));
        assertEquals(CacheState.DOWNLOADED.getLabel(episode), text(screen, R.id.status_text));
        pick(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
        awaitUncached(EPISODE_1);
        assertEquals(episode.getString(R.string.status_deleted), text(screen, R.id.status_text));
        playFor(5);
        assertEquals("", text(screen, R.id.status_text));
    }

    @Test
    public void episodeCancelDownloadReachesTheDownloader() {
        Podcast21226_Episode episode = openEpisode(0);
        downloading(EPISODE_2);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_2, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void inDownloadModeTheEpisodesPlayButtonDownloadsThenPlaysTheFile() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast21226_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        assertTrue(cache.isCached(EPISODE_2));
        assertEquals(PlayerState.Playing, player.getState());
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void episodeRewindsAndGoesToTheCurrentTrack() {
        pick(row(0), R.string.audio_context_menu_stream);
        playFor(3);
        Podcast21226_Episode episode = openEpisode(1);
        View screen = episode.getWindow().getDecorView();
        option(episode, R.id.goto_current_track);
        assertEquals("Episode 2 of podcast 21226", text(screen, R.id.title_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        option(episode, R.id.rewind);
        assertTrue(player.getPosition() < 1000);
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void reopeningTheListForgetsADownloadWhoseFileIsGone() {
        pick(row(1), R.string.audio_context_menu_download);
        assertTrue(new File(cache.getFilePath(EPISODE_1)).delete());
        list = openList();
        awaitUncached(EPISODE_1);
        assertFalse(cache.isCached(EPISODE_1));
    }
}
