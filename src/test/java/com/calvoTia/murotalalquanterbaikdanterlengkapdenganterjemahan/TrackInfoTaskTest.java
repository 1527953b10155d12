/*
 * Tests three background metadata tasks and the stream status-page parser. AssetMetadataTask and
 * RemoteMetadataTask read tags that Robolectric's ShadowMediaMetadataRetriever serves for a
 * matching data source. MetadataFetchTask fetches 7.html from a local HttpServer that starts fresh
 * on a free port before each test. Every listener appends to one list, so the tests check both the
 * order and the number of callbacks. finish waits for a task's background half, then idles the
 * main looper so its result callbacks run before any assertion.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private String streamUrl;
    /** What the listeners heard, in order. */
    private final List<Object> heard = new ArrayList<>();
    /**
     * The tag listener and the status listener both append to heard, so a single index sequence
     * covers tags, metadata and errors.
     */
    private final TrackInfoListener tags = info -> heard.add(info);
    private final MetadataFetchTask.DownloadListener status = new MetadataFetchTask.DownloadListener() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            heard.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            // Each error is stored as "code url" so it can be compared with an error constant
            // joined to the stream URL.
            heard.add(code + " " + url);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The stream URL only names the server. The tests expect the task to fetch /7.html from
        // the same host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves the given status page as 7.html with the given HTTP status. */
    private void serve(int code, String page) {
        // createContext refuses a path that already has a handler, which is why the failure test
        // removes /7.html before serving it again.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Waits for the task's background work, then lets it report on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // get on a cancelled task throws CancellationException. The 10-second bound turns a
            // stuck task into a TimeoutException instead of a hung run.
            task.get(10, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // A cancelled task has nothing to wait for.
        }
        // Result and cancel callbacks are posted to the main looper, so they reach the listeners
        // only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTaskReadsTheTrackTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
        // The registered source must match the descriptor, offset and length the task gives the
        // retriever exactly, or the shadow returns no tags.
        DataSource source =
                DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatihah");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        finish(new AssetMetadataTask(tags).execute(file));
        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Al-Fatihah", info.title);
        assertEquals("Reciter", info.artist);
        assertEquals("Juz 1", info.album);
        assertEquals("2016", info.year);
        // A tag with no registered value comes back as an empty string, not null.
        assertEquals("", info.genre);
    }

    @Test
    public void remoteTaskReadsTheFileTagsOrNullWhenUnreadable() throws Exception {
        String url = "http://127.0.0.1/track.mp3";
        // Tags are keyed by the URL with an empty header map, so the task must set its data source
        // with that same URL and no headers.
        addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        finish(new RemoteMetadataTask(tags).execute(url));
        assertEquals("Reciter", ((TrackInfo) heard.get(0)).artist);

        String bad = "http://127.0.0.1/missing.mp3";
        addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // The shadow throws when this source is set. The task must still report, and it hands the
        // listener null instead of tags.
        finish(new RemoteMetadataTask(tags).execute(bad));
        assertEquals(2, heard.size());
        assertNull(heard.get(1));
    }

    @Test
    public void streamTaskParsesTheServersStatusPage() throws Exception {
        // The page holds seven comma fields: current listeners, online flag, peak, max, unique,
        // bitrate, then the title. The title keeps its own comma, so everything after the sixth
        // comma belongs to the title.
        serve(200, "<html><body>12,1,30,100,9,128,Reciter - Al-Fatihah, live</body></html>");
        finish(new MetadataFetchTask(status).execute(streamUrl));
        assertEquals(1, heard.size());
        TrackMetadata metadata = (TrackMetadata) heard.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Reciter - Al-Fatihah, live", metadata.getSongTitle());
    }

    @Test
    public void failedFetchesReportTheirCodeAndTheStreamThenEmptyMetadata() throws Exception {
        // Three failures in a row: a 200 page with no numbers, a 404, and a stopped server so no
        // connection is made. Each is expected to produce an error callback followed by empty
        // metadata.
        serve(200, "<html><body>Server is busy</body></html>");
        finish(new MetadataFetchTask(status).execute(streamUrl));
        server.removeContext("/7.html");
        serve(404, "Not found");
        finish(new MetadataFetchTask(status).execute(streamUrl));
        server.stop(0);
        finish(new MetadataFetchTask(status).execute(streamUrl));

        assertEquals(MetadataFetchTask.ERROR_BAD_PAGE + " " + streamUrl, heard.get(0));
        // assertSame requires TrackMetadata.empty() to return one shared instance every time.
        assertSame(TrackMetadata.empty(), heard.get(1));
        assertEquals(MetadataFetchTask.ERROR_HTTP + " " + streamUrl, heard.get(2));
        assertSame(TrackMetadata.empty(), heard.get(3));
        assertEquals(MetadataFetchTask.ERROR_NO_PAGE + " " + streamUrl, heard.get(4));
        assertSame(TrackMetadata.empty(), heard.get(5));
    }

    @Test
    public void statusPageParseRules() {
        // Spaces around numbers are accepted, and a trailing comma with nothing after it yields an
        // empty title.
        TrackMetadata idle = TrackMetadata.fromHTML("<body> 0, 0, 0, 32, 0, 64,</body>");
        assertEquals(0, idle.online);
        assertEquals(32, idle.maxListeners);
        assertEquals(64, idle.bitrate);
        assertEquals("", idle.getSongTitle());
        // Each of these pages must throw NumberFormatException: one without body tags, one where
        // "Song" sits in the bitrate field, one with a non-numeric peak, and an empty page.
        for (String page : new String[] {"12,1,30,100,9,128,Song", "<body>12,1,30,100,9,Song</body>",
                "<body>12,1,x,100,9,128,Song</body>", ""}) {
            try {
                TrackMetadata.fromHTML(page);
                fail("parsed " + page);
            } catch (NumberFormatException expected) {
                // Not a status page.
            }
        }
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        // As a screen does: it keeps the running task and cancels it when the dialog is closed.
        RemoteMetadataTask task = new RemoteMetadataTask(tags);
        // Cancelling through the TrackInfoTask type mirrors a screen that holds the task by that
        // type.
        TrackInfoTask<?, ?> trackInfoTask = task;
        task.execute("http://127.0.0.1/track.mp3");
        // cancel(true) comes right after execute, and no listener may fire, whether or not the
        // background work had started.
        trackInfoTask.cancel(true);
        finish(task);
        assertTrue(heard.isEmpty());
    }
}
