/*
 * Tests that ActivityLauncher.startNamedActivity starts the named screen with
 * FLAG_ACTIVITY_CLEAR_TOP set, and starts nothing for an unknown name.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opening a screen by its name relative to the package. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {
    /**
     * The Robolectric shadow of this bare activity records the intents it starts rather than
     * running them.
     */
    private final Activity source = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void opensTheNamedScreen() {
        ActivityLauncher.startNamedActivity(source, "PodcastPreferences", "Settings");
        Intent started = shadowOf(source).getNextStartedActivity();
        // The short name is resolved against the package, so the component holds
        // PodcastPreferences' full class name.
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void unknownNameOpensNothing() {
        ActivityLauncher.startNamedActivity(source, "NoSuchScreen", "None");
        // No recorded intent means an unknown name neither starts a screen nor throws.
        assertNull(shadowOf(source).getNextStartedActivity());
    }
}
