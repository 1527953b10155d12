/*
 * Drives AudioCacheService through its start actions against a local HTTP server and checks the
 * resulting files, cache states and broadcasts. Robolectric only records the services the cache
 * starts, so each test runs the helper it expects (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver) through runStarted. The work runs on worker threads, so await polls a condition
 * while draining the main looper. A fresh server is created for each test, and its slow path holds
 * a response on the release latch so that a download can be caught partway through.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix ends with a dot, so names are built by appending, e.g. PKG + "extra.FROM_URI".
     */
    static final String PKG = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.";
    /**
     * 20,000 bytes (10 characters repeated 2000 times), well above the 1000-byte first chunk that
     * the slow path sends.
     */
    static final byte[] TRACK = "ID3 track ".repeat(2000).getBytes();

    HttpServer server;
    String base;
    /**
     * A single count: the slow path blocks on it, and both the cancel test and stop() count it
     * down.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when base is built; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path and picks its behaviour by path: "/missing" gets a 404
        // with no body, a ".html" path gets the track bytes under a text/html type, "/slow" sends
        // 1000 bytes and then waits, and anything else gets the whole track.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html");
            }
            // The full length is announced even for the slow path, so the client sees an
            // unfinished body until the latch is released. A length of -1 means no body for the
            // 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(TRACK, 0, 1000);
                    // The flush pushes out the first 1000 bytes so the download can reach
                    // DOWNLOADING while the rest is held back.
                    out.flush();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // When interrupted, the rest of the body is never written;
                        // try-with-resources still closes the stream.
                        return;
                    }
                    out.write(TRACK, 1000, TRACK.length - 1000);
                } else if (!path.startsWith("/missing")) {
                    out.write(TRACK);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // The latch is released first so that a slow handler still waiting is not left blocked;
        // stop(0) does not wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    /** Runs the service that the code under test started last, as the system would. */
    static <S extends Service> ServiceController<S> runStarted(Class<S> type) {
        // Takes the next recorded service start and checks it names the expected class before
        // running it with flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 s). Each round idles the main looper so
        // that posted callbacks and broadcasts run. If the condition never holds, the final assert
        // fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean broadcast(String action) {
        return sent(action, null) != null;
    }

    /** The first broadcast of this action, for this uri (FROM_URI or FILE) unless it is null. */
    static Intent sent(String action, String uri) {
        // Retries because a worker thread may append to the recorded broadcast list while it is
        // being streamed, which throws ConcurrentModificationException.
        while (true) {
            try {
                return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                        .filter(i -> action.equals(i.getAction()) && (uri == null
                                || uri.equals(i.getStringExtra(PKG + "extra.FROM_URI"))
                                || uri.equals(i.getStringExtra(PKG + "extra.FILE"))))
                        .findFirst().orElse(null);
            } catch (ConcurrentModificationException e) {
                // a worker thread is broadcasting meanwhile: look again
            }
        }
    }

    /**
     * For example, send(c, "DOWNLOAD", "FROM_URI", url) starts the service with action PKG +
     * "AudioCache.action.DOWNLOAD" and extra PKG + "extra.FROM_URI" set to url, under start id 1.
     */
    static ServiceController<AudioCacheService> send(ServiceController<AudioCacheService> service, String action, String extra, String value) {
        return service.withIntent(new Intent(PKG + "AudioCache.action." + action).putExtra(PKG + "extra." + extra, value)).startCommand(0, 1);
    }

    @Test
    public void downloadStoresTheTrackAndDeleteRemovesIt() throws Exception {
        String url = base + "tracks/001.mp3";
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();

        send(controller, "DOWNLOAD", "FROM_URI", url);
        // DOWNLOAD only records a start of FileDownloader; nothing is fetched until that start is
        // run here.
        runStarted(FileDownloader.class);
        await(() -> cache.getStatus(url) == CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isSaved(url));
        assertTrue(broadcast(PKG + "AudioCache.broadcast.DOWNLOADED"));
        assertTrue(broadcast(PKG + "AudioCache.broadcast.STATUS_CHANGE"));

        send(controller, "DELETE", "FROM_URI", url);
        await(() -> broadcast(PKG + "AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isSaved(url));
        // After a delete, the status goes back to READY rather than staying DOWNLOADED.
        assertEquals(CacheState.READY, cache.getStatus(url));

        // a delete that ends after the service has stopped still removes the file
        String other = base + "tracks/005.mp3";
        send(controller, "DOWNLOAD", "FROM_URI", other);
        runStarted(FileDownloader.class);
        await(() -> cache.getStatus(other) == CacheState.DOWNLOADED);
        File otherFile = new File(cache.getFilePath(other));
        send(controller, "DELETE", "FROM_URI", other);
        // The service is destroyed before the delete can finish. The check filters by uri because
        // the first track's DELETED broadcast is already in the recorded list.
        controller.destroy();
        await(() -> sent(PKG + "AudioCache.broadcast.DELETED", other) != null);
        assertFalse(otherFile.exists());
    }

    @Test
    public void theIndexSurvivesARestart() throws Exception {
        String url = base + "tracks/002.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        // LOAD_CACHE passes the index file name on to AudioCacheLoader; the edits below are made
        // only after LOADED has been broadcast.
        send(first, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted(AudioCacheLoader.class);
        await(() -> broadcast(PKG + "AudioCache.broadcast.LOADED"));
        first.get().setFilePath(url, "/music/002.mp3");
        first.get().setDownloaded(url, true);
        first.get().setProgressStatus(url, 30, CacheState.PAUSED);
        // Destroying the first service records a start of AudioCacheSaver, which is run and
        // awaited through its SAVED broadcast before the second instance loads the same file.
        first.destroy();
        runStarted(AudioCacheSaver.class);
        await(() -> broadcast(PKG + "AudioCacheSaver.broadcast.SAVED"));

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        send(second, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted(AudioCacheLoader.class);
        // This waits on contains(url) instead of LOADED because the first load's LOADED broadcast
        // is still recorded, so broadcast() would already return true.
        await(() -> second.get().contains(url));
        CacheItem item = second.get().getItem(url);
        assertEquals(CacheState.PAUSED, item.state);
        assertTrue(item.downloaded);
        assertEquals(30, item.progress);
        assertEquals("/music/002.mp3", item.filePath);
    }

    @Test
    public void aFailedDownloadEndsInErrorAndLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        // Two kinds of failure: a 404, and a 200 response of type text/html. Each must end in
        // ERROR with neither the file nor its ".part" file left behind.
        for (String url : new String[] {base + "missing/003.mp3", base + "page.html"}) {
            send(controller, "DOWNLOAD", "FROM_URI", url);
            runStarted(FileDownloader.class);
            await(() -> cache.getStatus(url) == CacheState.ERROR);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(new File(cache.getFilePath(url) + ".part").exists());
            assertFalse(cache.isSaved(url));
            // The filter is by uri because every round of the loop adds its own ERROR broadcast;
            // the message must start with the url and ": ".
            Intent error = sent(PKG + "AudioCache.broadcast.ERROR", url);
            assertTrue(error.getStringExtra(PKG + "extra.ERROR_MESSAGE").startsWith(url + ": "));
        }
    }

    @Test
    public void cancelStopsADownloadAndLeavesNoFile() throws Exception {
        String url = base + "slow/004.mp3";
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        send(controller, "DOWNLOAD", "FROM_URI", url);
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        // The slow path holds the download here, after 1000 bytes, until the latch is released.
        await(() -> cache.getStatus(url) == CacheState.DOWNLOADING);

        // cancelDownload records another start of the downloader, which is delivered as start id
        // 2. Only then is the server released, so the held download can run to its end.
        cache.cancelDownload(url);
        downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        await(() -> cache.getStatus(url) == CacheState.CANCELLED);
        // the downloader stops itself under the newest start id, the cancel's
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }
}
