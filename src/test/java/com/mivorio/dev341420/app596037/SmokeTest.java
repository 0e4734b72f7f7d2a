package com.mivorio.dev341420.app596037;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void loads() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Podcasts", app.getString(R.string.app_name));
        assertEquals(8, app.getResources().getStringArray(R.array.activity_000_classes).length);
    }
}
