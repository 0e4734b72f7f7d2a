/*
 * Tests ActivityTheme.showLaunchNotice on plain activities built with Robolectric. A launcher
 * start shows an AlertDialog whose message uses LinkMovementHelper, pressing OK stops it from
 * showing on the next launcher start, and a VIEW start shows nothing.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch notice: shown on a launcher start, with links, and not again once OK was pressed. */
@RunWith(RobolectricTestRunner.class)
public class LaunchNoticeTest {
    private static Activity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so it can host a dialog.
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void showsOnceForALauncherStart() {
        ActivityTheme.showLaunchNotice(launch(launcherIntent()));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        TextView message = (TextView) notice.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementHelper);

        // The OK click is followed by idling the main looper so its posted work runs, and by
        // resetting the recorded dialogs, so a null afterwards means the second call created none.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        ActivityTheme.showLaunchNotice(launch(launcherIntent()));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notShownForAnotherStart() {
        // ACTION_VIEW has no launcher category, so this is not a launcher start.
        ActivityTheme.showLaunchNotice(launch(new Intent(Intent.ACTION_VIEW)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
