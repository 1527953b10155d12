package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one download at a time on a worker thread,
 * and broadcasts DOWNLOADING (with PROGRESS in percent), then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with FROM_URI and TO_PATH. The CANCEL action stops the download of its
 * FROM_URI. A download that doesn't end in DOWNLOADED leaves no file.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.FileDownloader.broadcast.";
    static final String EXTRA = "com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(fromURI);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    stopSelf(startId);
                }
            });
        } else {
            cancelled.remove(fromURI);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
    }

    /**
     * The file is written under a ".part" name and takes its own name only when complete. Without
     * OVERWRITE, a file that is already there counts as downloaded. A response that isn't 200 OK,
     * or whose type starts with one of UNACCEPTABLE_MIME_TYPES, is an error.
     */
    private void download(Intent intent) {
        String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromURI + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String t : unacceptable) {
                    if (type.startsWith(t)) {
                        throw new IOException(fromURI + ": " + type);
                    }
                }
            }
            long length = connection.getContentLength();
            long done = 0;
            int percent = 0;
            boolean stopped = false;
            broadcast("DOWNLOADING", new Intent(intent).putExtra(EXTRA + "PROGRESS", percent));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    stopped = cancelled.remove(fromURI);
                    out.write(buffer, 0, n);
                    done += n;
                    if (length > 0 && done * 100 / length != percent) {
                        percent = (int) (done * 100 / length);
                        broadcast("DOWNLOADING", new Intent(intent).putExtra(EXTRA + "PROGRESS", percent));
                    }
                }
            }
            if (stopped) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException(file.getPath());
            }
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends the result with the extras of the request it answers. */
    private void broadcast(String result, Intent request) {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        sendBroadcast(broadcast);
    }
}
