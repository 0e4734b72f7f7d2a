/*
 * Drives SetRingtoneService as the list screens do, with an Intent carrying an audio item, a
 * folder and a ringtone type. The test host runs it to completion, and the test reads the
 * broadcasts it sent. A file that exists must become the default ringtone, byte for byte, and come
 * with one RINGTONE_SET broadcast. A file that does not exist must send one ERROR broadcast and
 * leave no ringtone set.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SetRingtoneService as the list screens start it (setSoundAsType), run by the test host. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * One prefix serves both the extra keys and the broadcast actions. A change to the service's
     * naming must change both.
     */
    private static final String SRS = AppHost.PKG + "SetRingtoneService.";
    /**
     * JUnit creates a new instance for each test, so each test gets its own host and its own
     * recorded broadcasts.
     */
    private final AppHost host = new AppHost();

    /**
     * settle() lets the started service finish before the broadcasts are read.
     */
    private List<Intent> setSound(String path) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SRS + "AUDIO_ITEM", new AudioItem(TrackType.LOCAL, path, "Episode 1", ""));
        intent.putExtra(SRS + "AUDIO_FOLDER", "");
        intent.putExtra(SRS + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        host.app.startService(intent);
        host.settle();
        // Robolectric records every broadcast the app sent. Keeping only actions with the service
        // prefix drops any others.
        List<Intent> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            if (broadcast.getAction().startsWith(SRS)) {
                sent.add(broadcast);
            }
        }
        return sent;
    }

    @Test
    public void setsALocalFileAsTheRingtone() throws Exception {
        // The file holds three known bytes, so the check can compare the ringtone's content and
        // not just its URI.
        File source = new File(host.app.getFilesDir(), "episode1.mp3");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[] {1, 2, 3});
        }

        List<Intent> sent = setSound(source.getAbsolutePath());

        assertEquals(1, sent.size());
        assertEquals(SRS + "RINGTONE_SET", sent.get(0).getAction());
        // The URI is read back through the content resolver. This proves the ringtone points at
        // readable content equal to the source file.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = host.app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
    }

    @Test
    public void reportsAnErrorForAMissingFile() {
        List<Intent> sent = setSound(new File(host.app.getFilesDir(), "gone.mp3").getAbsolutePath());

        assertEquals(1, sent.size());
        assertEquals(SRS + "ERROR", sent.get(0).getAction());
        // No ringtone was set before the call, so a null default shows that the failed call
        // registered nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
