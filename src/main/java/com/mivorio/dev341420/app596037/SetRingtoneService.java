/*
 * Runs on IntentService's worker thread and handles one intent at a time. It opens the item's
 * source, inserts a new MediaStore.Audio entry, copies the bytes into it and makes that entry the
 * default for the requested type. If the copy fails, the new entry is deleted. Any IOException or
 * RuntimeException ends in an ERROR broadcast that carries the message. Success sends RINGTONE_SET
 * with the type.
 */
package com.mivorio.dev341420.app596037;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist item as the default ringtone, notification or alarm sound: adds a copy of it (an
 * asset, a file on the device or a remote file) to MediaStore.Audio in the Ringtones, Notifications
 * or Alarms folder and makes that the default. Broadcasts RINGTONE_SET or ERROR.
 */
public final class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys that are read and the broadcast actions that are sent.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app596037.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A null item makes open throw a NullPointerException, which the outer catch turns into an
        // ERROR broadcast.
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            final InputStream in = open(item, folder);
            try {
                // The entry is inserted only after the source has opened, so a source that cannot
                // be read leaves no empty entry in MediaStore.
                final Uri sound = insert(item, type);
                try {
                    final OutputStream out = getContentResolver().openOutputStream(sound);
                    try {
                        final byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } catch (IOException | RuntimeException e) {
                    // Removes the partly written entry, then rethrows so that the outer catch
                    // sends ERROR.
                    getContentResolver().delete(sound, null, null);
                    throw e;
                }
                // Set only after the whole stream has been copied and the output closed.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            } finally {
                in.close();
            }

            final Intent done = broadcast("RINGTONE_SET");
            done.putExtra(PREFIX + "RINGTONE_TYPE", type);
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            final Intent error = broadcast("ERROR");
            // String.valueOf turns a null message into the text "null" instead of putting a null
            // extra.
            error.putExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }

    /**
     * An asset from the playlist folder, a file on the device (absolute path or file:// uri), or
     * else a remote file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        final String uri = item.getUri();
        if (item.isAsset()) {
            // With a non-empty folder the asset path is folder/uri, for example "shows" and
            // "a.mp3" give "shows/a.mp3".
            return getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + uri : uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        final int code = connection.getResponseCode();
        // Any code other than 200 disconnects and throws, for example "HTTP 404 Not Found".
        if (code != HttpURLConnection.HTTP_OK) {
            final String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection.getInputStream();
    }

    /**
     * A new MediaStore.Audio entry flagged for the sound type only, in the type's public folder
     * (from API 29 by relative path, before that by file path).
     */
    private Uri insert(AudioItem item, int type) throws IOException {
        // Notification and alarm types get their own folders, and every other type value falls
        // back to Ringtones.
        final String dir = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the source uri serves as the file name and as the input for the
        // MIME type guess.
        final String name = Uri.parse(item.getUri()).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For each of the three known types exactly one of these flags is true, and for any other
        // type all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From API 29, MediaStore places the file through RELATIVE_PATH. Earlier versions need an
        // absolute DATA path in an existing public folder, which mkdirs ensures.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        } else {
            final File folder = Environment.getExternalStoragePublicDirectory(dir);
            folder.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getAbsolutePath());
        }
        final Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert result becomes an IOException, so the caller reports ERROR instead of
        // copying into nothing.
        if (sound == null) {
            throw new IOException("MediaStore refused " + name);
        }
        return sound;
    }

    private Intent broadcast(String name) {
        // The action is PREFIX plus the name. setPackage limits delivery to this app's receivers.
        final Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
