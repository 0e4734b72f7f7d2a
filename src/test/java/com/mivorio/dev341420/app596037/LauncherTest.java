/*
 * Starts the stub feed server, launches the app through Start.launch, and checks that the first
 * screen is Podcast21086 with three list rows and a dialog showing. It then selects every other
 * action bar navigation entry in turn. For each one it checks that the matching activity was
 * started, and it builds that activity from the intent to confirm that it selects its own entry
 * and lists episodes.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: the launcher opens Podcast21086's list and its navigation opens the other podcasts. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensTheFirstPodcastAndTheNavigationOpensEveryOther() throws Exception {
        FeedServer.start();
        AppHost host = new AppHost();
        SherlockListActivity screen = Start.launch(host);
        assertEquals(Podcast21086.class, screen.getClass());
        assertEquals(3, screen.getListAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The array gives each screen's class name by navigation position; a started intent's
        // class is the package, a dot, then the entry.
        String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(classes.length, bar.getNavigationItemCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        for (int i = 1; i < classes.length; i++) {
            bar.setSelectedNavigationItem(i);
            // Idling lets the navigation listener start the selected screen before the started
            // intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(screen.getPackageName() + "." + classes[i], opened.getComponent().getClassName());
            // The peer is built from the very intent it was opened with, so whatever the screen
            // reads from that intent is tested too.
            SherlockListActivity peer = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(SherlockListActivity.class), opened).setup().get();
            host.settle();
            assertEquals(i, peer.getSupportActionBar().getSelectedNavigationIndex());
            assertTrue(classes[i], peer.getListAdapter().getCount() > 0);
            // Selecting 0 again means the next iteration's selection is a change away from the
            // first screen.
            bar.setSelectedNavigationItem(0);
        }
    }
}
