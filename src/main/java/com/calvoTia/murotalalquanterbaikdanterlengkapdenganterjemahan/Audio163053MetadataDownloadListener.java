/*
 * Sits between MetadataFetchTask and Audio163053 for one item. Success hands the metadata to the
 * activity, and two error codes store the url on it.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.MetadataFetchTask.DownloadListener;

/**
 * Receives metadata results for one item. onMetadataLoaded passes them to
 * Audio163053.showTrackInfo.
 */
final class Audio163053MetadataDownloadListener implements DownloadListener {
    final Audio163053 audio;
    final AudioItem item;

    Audio163053MetadataDownloadListener(Audio163053 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE write lastBadHtml, and what they write is the url
        // argument. Any other code goes through default and leaves the field as it was.
        switch(errorCode) {
          case MetadataFetchTask.ERROR_HTTP:
          case MetadataFetchTask.ERROR_BAD_PAGE:
            audio.lastBadHtml = url;
            break;
          default:
            break;
        }
    }
}
