package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (7.html on the stream's host and port) off the main
 * thread and passes it to the listener unless the task was cancelled.
 */
public final class MetadataFetchTask2 extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {
    private PlaybackEventListener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask2(PlaybackEventListener eventSink) {
        listener = eventSink;
    }

    @Override
    protected final TrackMetadata doInBackground(String... args) {
        url = args[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's server, whatever the stream's path.
            final URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -2;
                return null;
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            final TrackMetadata md = parse(page.toString("ISO-8859-1"));
            if (md == null) {
                errorCode = -3;
            }
            return md;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The body holds currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
     * bitrate,songtitle; the song title is the rest and may hold commas. Null for any other form.
     */
    private static TrackMetadata parse(String page) {
        final String lower = page.toLowerCase();
        final int start = lower.indexOf("<body>");
        final int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Drops the listener so a cancelled task neither keeps it reachable nor calls it.
     */
    @Override
    protected final void onCancelled() {
        listener = null;
    }

    /**
     * A failure is reported through onError and then as TrackMetadata.empty(), so the waiting
     * dialog always closes.
     */
    @Override
    protected final void onPostExecute(TrackMetadata result) {
        if ((!isCancelled()) && (listener != null)) {
            if (result == null) {
                listener.onError(url, errorCode);
                listener.onResult(TrackMetadata.empty());
            } else {
                listener.onResult(result);
            }
        }
    }
}
