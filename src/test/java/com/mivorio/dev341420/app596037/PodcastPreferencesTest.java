/*
 * Starts the preference screen through its full lifecycle and checks that the DEFAULT_PLAY_MODE
 * list and PodcastPreferences.getDefaultPlayMode agree. They must agree before and after the
 * stored value changes. A fresh Robolectric run starts with no stored value, so STREAM is the
 * default.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen: the default play mode chosen there is what the screens read back. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void chosenPlayModeIsTheDefault() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference mode = (ListPreference) screen.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("STREAM", mode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // setValue stores the value without calling the preference's change listener. The summary
        // check below therefore needs the screen to follow the stored value itself.
        mode.setValue("DOWNLOAD");

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("DOWNLOAD", mode.getSummary().toString());
    }
}
