/*
 * Serves a SHOUTcast status page at /7.html on a localhost port and runs MetadataFetchTask2 on a
 * stream URL for that host and port. A listener records each TrackMetadata and each error code in
 * results, in the order they arrive. Each test serves one page and asserts what the task reported
 * from it.
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live stream's SHOUTcast status page, served on localhost, read into TrackMetadata. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTask2Test {
    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    private String serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // ISO-8859-1 encodes one byte per character, so the announced length equals the page's
            // length.
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream path is /live;stream.mp3, but only /7.html is served, so a result proves the
        // task read that page from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
    }

    private void fetch(String url) throws Exception {
        MetadataFetchTask2 task = new MetadataFetchTask2(new PlaybackEventListener() {
            public void onResult(TrackMetadata md) {
                results.add(md);
            }

            public void onError(String u, int code) {
                results.add(code);
            }
        });
        // Waits up to 10 seconds for the background work, then idles the main looper so the
        // listener calls have run before the assertions.
        task.execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void readsTheStatusLine() throws Exception {
        // The fields, traced through the assertions, are 12 current, 1 stream status, 40 peak, 500
        // max, 9 unique, 128 bitrate, then the title; the title keeps its own comma, so everything
        // after the sixth field stays in it.
        fetch(serve("<html><body>12,1,40,500,9,128,Artist - Song, live</body></html>"));

        assertEquals(1, results.size());
        TrackMetadata md = (TrackMetadata) results.get(0);
        assertEquals("Artist - Song, live", md.getSongTitle());
        assertEquals(1, md.getStreamStatus());
        assertEquals(12, md.getCurrentListeners());
        assertEquals(9, md.getUniqueListeners());
        assertEquals(40, md.getPeakListeners());
        assertEquals(500, md.getMaxListeners());
        assertEquals(128, md.getBitrate());
    }

    @Test
    public void reportsMinus3ThenEmptyForAnotherPage() throws Exception {
        fetch(serve("<html><body>Not a status page</body></html>"));

        // A page with no status line gives two calls: onError with -3, then onResult with the
        // shared TrackMetadata.empty() instance, which is checked by identity.
        assertEquals(2, results.size());
        assertEquals(-3, results.get(0));
        assertSame(TrackMetadata.empty(), results.get(1));
    }
}
