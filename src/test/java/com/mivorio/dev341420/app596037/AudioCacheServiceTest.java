/*
 * Tests the download cache service under Robolectric against a JDK HttpServer on a free localhost
 * port that serves 40000 seeded random bytes. setUp starts the server and binds the service
 * through a connection that loads the FILE cache map, so each test begins with a bound service.
 * Tests drive the service by start intents followed by host.settle(), or by direct calls. They
 * read the outcome through getStatus, isCached, getFilePath and the newest broadcast of a given
 * name. The release latch holds slow.mp3 partway through its body, so a cancel can arrive while
 * the download is still running.
 */
package com.mivorio.dev341420.app596037;

import static com.mivorio.dev341420.app596037.AppHost.PKG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download cache driven as the screens drive it, against files served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name of the cache map file: bind loads it on connect, and the save test writes it so that a
     * second host reads the same map.
     */
    private static final String FILE = "Podcast21086_cache.dat";
    /**
     * 40000 bytes is larger than the 8192 sent first, so slow.mp3 has a remainder to hold back.
     */
    private final byte[] audio = new byte[40000];
    /**
     * A single count: once it is counted down, every later await returns at once, so releasing in
     * a test and again in tearDown does no harm.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Seed 1 gives the same content on every run; the download test compares the saved file
        // against this array byte for byte.
        new Random(1).nextBytes(audio);
        // Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // Built from the port that was actually bound, so URIs such as base + "a.mp3" reach this
        // server.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AppHost();
        cache = bind(host);
    }

    @After
    public void tearDown() {
        // Released before the stop so that a handler waiting on slow.mp3 does not sit out its 5
        // second wait.
        release.countDown();
        server.stop(0);
    }

    /** missing.mp3 is a 404; slow.mp3 stops after its first 8 KiB until the test releases it. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/missing.mp3")) {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The full 40000 length is announced for slow.mp3 too, so a body cut short by a cancel
        // comes up short of the promised length.
        exchange.sendResponseHeaders(200, audio.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 8192 bytes are flushed before any hold, so the client receives data and
            // can report DOWNLOADING while the rest waits.
            out.write(audio, 0, 8192);
            out.flush();
            // If the release never comes, the wait ends after 5 seconds and the rest of the body
            // is sent anyway.
            if (path.equals("/slow.mp3")) release.await(5, TimeUnit.SECONDS);
            out.write(audio, 8192, audio.length - 8192);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /** Binds with the START intent; the connection loads its podcast's cache file, as the screens' connections do. */
    private AudioCacheService bind(AppHost h) {
        // A one-element array lets the anonymous connection pass the service back out of its
        // callback.
        AudioCacheService[] bound = new AudioCacheService[1];
        h.app.bindService(new Intent(PKG + "AudioCache.action.START", null, h.app, AudioCacheService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = (AudioCacheService) ((ServiceBinder) binder).getService();
                        bound[0].loadCache(FILE);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // bound[0] stays null unless onServiceConnected has run by the time h.settle() returns.
        h.settle();
        return bound[0];
    }

    private void start(String action, String uri) {
        // Every start intent carries the URI and AUTOPLAY true; the download test checks that the
        // DOWNLOADED broadcast carries AUTOPLAY back.
        host.app.startService(new Intent(PKG + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", uri).putExtra(PKG + "extra.AUTOPLAY", true));
        host.settle();
    }

    private Intent lastBroadcast(String name) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Scans from the newest entry, so a broadcast sent more than once yields its latest
        // intent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(PKG + "AudioCache.broadcast." + name)) return sent.get(i);
        }
        throw new AssertionError("no AudioCache broadcast " + name);
    }

    @Test
    public void downloadEndsDownloadedAndCachedWithTheServedBytes() throws IOException {
        String uri = base + "a.mp3";
        start("DOWNLOAD", uri);
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(lastBroadcast("DOWNLOADED").getBooleanExtra(PKG + "extra.AUTOPLAY", false));

        // A second DOWNLOAD of a URI that is already cached must answer ALREADY_IN_CACHE, naming
        // that URI.
        start("DOWNLOAD", uri);
        assertEquals(uri, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void cancellingARunningDownloadEndsCancelledWithNoFileKept() {
        String uri = base + "slow.mp3";
        cache.startDownload(uri, false, false);
        // Polls for up to 5 seconds, running pending starts, until the download reports
        // DOWNLOADING; the hold on slow.mp3 keeps it in that state.
        long end = System.currentTimeMillis() + 5000;
        while (cache.getStatus(uri) != CacheState.DOWNLOADING && System.currentTimeMillis() < end) host.startPending();
        // The cancel is handled while the server still holds the remainder; only then is the body
        // released and the remaining work settled.
        cache.cancelDownload(uri);
        host.startPending();
        release.countDown();
        host.settle();
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() {
        String uri = base + "a.mp3";
        start("DOWNLOAD", uri);
        File file = new File(cache.getFilePath(uri));
        start("DELETE", uri);
        // The cached flag may clear only after further settling, so the check is repeated for up
        // to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (cache.isCached(uri) && System.currentTimeMillis() < end) host.settle();
        assertFalse(cache.isCached(uri));
        assertFalse(file.exists());
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void http404EndsInErrorCarryingAMessage() {
        String uri = base + "missing.mp3";
        start("DOWNLOAD", uri);
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        Intent error = lastBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra(PKG + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void savedMapIsLoadedWithStatesAndPositionsInTheNextRun() {
        String uri = base + "a.mp3";
        // The state is set directly rather than by a download, then SAVE_CACHE writes the map to
        // FILE.
        cache.setCached(uri, true);
        cache.setProgressAndStatus(uri, 4321, CacheState.PAUSED);
        host.app.startService(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PKG + "extra.FILENAME", FILE));
        host.settle();

        // A fresh AppHost begins with nothing in memory, so the PAUSED state, the progress of 4321
        // and the cached flag can only come from the saved file.
        AudioCacheService next = bind(new AppHost());
        assertEquals(CacheState.PAUSED, next.getStatus(uri));
        assertEquals(4321, next.getProgress(uri));
        assertTrue(next.isCached(uri));
    }

    @Test
    public void downloadStartedFromTheListSurvivesTheEpisodeBinding() {
        String uri = base + "a.mp3";
        cache.startDownload(uri, false, false);
        // The second bind calls loadCache again and settles; the download started before it must
        // still end cached and not be lost to the reload.
        bind(host);
        assertTrue(cache.isCached(uri));
    }
}
