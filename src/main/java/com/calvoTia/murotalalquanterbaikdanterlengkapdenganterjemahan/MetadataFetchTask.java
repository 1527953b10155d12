package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a live stream's status page (7.html on the stream's server) and parses it. A fetch that
 * fails reports its code and the stream's URL, then empty metadata.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    /** The page came but doesn't parse. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The server couldn't be reached, or sent an empty page. */
    public static final int ERROR_NO_PAGE = -2;
    /** The server answered with an HTTP error: it has no status page. */
    public static final int ERROR_HTTP = -3;

    /** Hears how a fetch ended. */
    public interface DownloadListener {
        /** Called on the main thread with the status, or TrackMetadata.empty() after a failure. */
        void onMetadataLoaded(TrackMetadata metadata);

        /** Called on the main thread before onMetadataLoaded when the fetch failed. */
        default void onError(String url, int code) {
        }
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL statusPage = new URL(new URL(url), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // Shoutcast servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return TrackMetadata.empty();
                }
                Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                if (!page.hasNext()) {
                    error = ERROR_NO_PAGE;
                    return TrackMetadata.empty();
                }
                return TrackMetadata.fromHTML(page.next());
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            error = ERROR_BAD_PAGE;
        } catch (IOException e) {
            error = ERROR_NO_PAGE;
        }
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onMetadataLoaded(metadata);
    }
}
