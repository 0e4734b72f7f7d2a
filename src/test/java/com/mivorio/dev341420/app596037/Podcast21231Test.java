package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Podcast21231's list and episode screens, opened through the navigation against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast21231Test {
    private static final String EP1 = "http://localhost:8765/podcast21231-2.wav";
    private AppHost host;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Podcast21231> controller;
    private Podcast21231 list;

    @Before
    public void openFromTheNavigation() throws Exception {
        FeedServer.start();
        host = new AppHost();
        player = host.service(PKG + "AudioService");
        cache = host.service(PKG + "AudioCacheService");
        controller = Robolectric.buildActivity(Podcast21231.class, navigationIntent());
        list = controller.setup().get();
        host.settle();
    }

    /** The intent the action-bar navigation of any list screen sends for this podcast. */
    private static Intent navigationIntent() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLauncher.startNamedActivity(other, "Podcast21231", "Podcast 21231");
        return shadowOf(other).getNextStartedActivity();
    }

    /** The list's context menu of one row, as onCreateContextMenu builds it; items keep their group. */
    private RoboMenu contextMenu(int position) {
        RoboMenu items = new RoboMenu(list);
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(items, args));
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
        return items;
    }

    private String groups(int position) {
        RoboMenu menu = contextMenu(position);
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) groups.append(' ').append(menu.getItem(i).getGroupId());
        return groups.toString().trim();
    }

    /** The entry of that group in the row's context menu. */
    private MenuItem entry(int position, int group) {
        RoboMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no entry " + group + " in " + groups(position));
    }

    private void pick(int position, int group) {
        list.onContextItemSelected(entry(position, group));
        host.settle();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void option(Activity activity, int id) {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        host.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String row(int position, int id) {
        View row = list.getListAdapter().getView(position, null, list.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean sent(String broadcast) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((PKG + "Podcast21231.PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) return true;
        }
        return false;
    }

    private Podcast21231_Episode openEpisode(int position) {
        shadowOf(list.getListView()).performItemClick(position);
        host.settle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21231_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast21231_Episode episode = Robolectric.buildActivity(Podcast21231_Episode.class, intent).setup().get();
        host.settle();
        return episode;
    }

    @Test
    public void expandsTheFeedAndShowsTheEpisodes() {
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("Episode 3 of podcast 21231", row(0, R.id.title_text));
        assertEquals("Episode 1 of podcast 21231", row(2, R.id.title_text));
        assertEquals(6, list.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        controller.pause().stop();
        host.settle();
        shadowOf(host.app).clearBroadcastIntents();
        list = Robolectric.buildActivity(Podcast21231.class, navigationIntent()).setup().get();
        host.settle();
        assertTrue(sent("PLAYLIST_LOADED"));
        assertFalse(sent("PLAYLIST_EXPANDED"));
        assertEquals(3, list.getListAdapter().getCount());
    }

    /** Refresh expands the feed again; the new copy takes over the track the player is on. */
    @Test
    public void refreshKeepsThePlayingTrack() {
        pick(1, 14);
        Playlist before = list.playlist;
        option(list, R.id.refresh);
        assertNotSame(before, list.playlist);
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals(1, list.playlist.getCurrentIndex());
        assertSame(list.playlist, player.getPlaylist());
        assertEquals(PlayerState.Playing, player.getState());
    }

    @Test
    public void tappingAnEpisodeOpensIt() {
        Podcast21231_Episode episode = openEpisode(1);
        assertEquals("Episode 2 of podcast 21231", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("0:01", text(episode, R.id.time_total));
    }

    @Test
    public void streamPauseStopAndRewindFromTheContextMenu() {
        assertEquals("11 12 14 4", groups(1));
        pick(1, 14);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(1, player.getTrackIndex());
        player.seekTo(9000);
        pick(1, 16);
        assertEquals(PlayerState.Paused, player.getState());
        assertEquals(9000, cache.getProgress(EP1));
        pick(1, 18);
        assertEquals(0, player.getPosition());
        pick(1, 17);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    /** Without playback, next and previous move the list's selection; then play plays it, and they move the player. */
    @Test
    public void playerButtons() {
        click(list, R.id.next);
        click(list, R.id.next);
        assertEquals(1, list.playlist.getCurrentIndex());
        click(list, R.id.play);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(1, player.getTrackIndex());
        click(list, R.id.next);
        assertEquals(2, player.getTrackIndex());
        click(list, R.id.prev);
        assertEquals(1, player.getTrackIndex());
        click(list, R.id.pause);
        assertEquals(PlayerState.Paused, player.getState());
        click(list, R.id.play);
        assertEquals(PlayerState.Playing, player.getState());
        click(list, R.id.stop);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void downloadThenDeleteFromTheList() {
        pick(1, 12);
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", row(1, R.id.status_text));
        assertEquals("15 19 4", groups(1));
        pick(1, 19);
        assertFalse(cache.isCached(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayFromTheList() {
        pick(1, 11);
        assertTrue(cache.isCached(EP1));
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(1, player.getTrackIndex());
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void cancelOfARunningDownloadGoesToTheDownloader() {
        cache.setStatus(EP1, CacheState.DOWNLOADING);
        shadowOf(host.app).clearStartedServices();
        list.onContextItemSelected(entry(1, 13));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EP1, cancel.getStringExtra(PKG + "extra.FROM_URI"));
    }

    /** Rewinding a track the player is not on only clears its saved position. */
    @Test
    public void rewindOfAnotherTrackClearsItsPosition() {
        pick(0, 14);
        cache.setProgress(EP1, 5000);
        pick(1, 18);
        assertEquals(0, cache.getProgress(EP1));
        assertEquals(0, player.getTrackIndex());
    }

    @Test
    public void repeatModes() {
        pick(0, 14);
        option(list, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, player.getPlaylist().getRepeatMode());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences(PKG + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        option(list, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());
        click(list, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrack() {
        option(list, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        pick(2, 14);
        option(list, R.id.goto_current_track);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast21231_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void shareAnEpisode() {
        pick(1, 4);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 2 of podcast 21231 (Stub Author 21231, Podcast 21231, Jan 13, 2025) " + EP1,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsAndAbout() {
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.menu_about);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void episodePlayPauseSeekRewindAndStop() {
        Podcast21231_Episode episode = openEpisode(1);
        click(episode, R.id.play);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(1, player.getTrackIndex());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.settle();
        assertEquals(12000, player.getPosition());
        assertEquals("0:12", text(episode, R.id.time_current));
        click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, player.getState());
        assertEquals("Paused", text(episode, R.id.status_text));
        option(episode, R.id.rewind);
        assertEquals(0, player.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        option(episode, R.id.stop);
        assertEquals(PlayerState.Stopped, player.getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    /** Seeking on a track the player is not on moves only its saved position. */
    @Test
    public void episodeSeekOfAnotherTrackIsSaved() {
        pick(0, 14);
        Podcast21231_Episode episode = openEpisode(1);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        assertEquals(7000, cache.getProgress(EP1));
        assertEquals(0, player.getTrackIndex());
    }

    /** With the download play mode, play downloads the episode and plays the file. */
    @Test
    public void episodeDownloadsAndPlays() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast21231_Episode episode = openEpisode(1);
        click(episode, R.id.play);
        assertTrue(cache.isCached(EP1));
        assertEquals(PlayerState.Playing, player.getState());
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void episodeDownloadDeleteAndGoToCurrentTrack() {
        pick(2, 14);
        Podcast21231_Episode episode = openEpisode(1);
        option(episode, R.id.download);
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        episode.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(19));
        host.settle();
        assertFalse(cache.isCached(EP1));
        assertEquals("Deleted", text(episode, R.id.status_text));
        option(episode, R.id.goto_current_track);
        assertEquals("Episode 1 of podcast 21231", text(episode, R.id.title_text));
    }
}
