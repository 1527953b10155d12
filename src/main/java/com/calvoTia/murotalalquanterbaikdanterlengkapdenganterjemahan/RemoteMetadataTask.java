package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file on the web, from its URL. */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read.
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
