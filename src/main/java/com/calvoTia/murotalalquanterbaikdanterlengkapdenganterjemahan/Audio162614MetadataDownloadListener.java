/*
 * Receives the outcome of a metadata fetch for one audio item. Success hands the item and its
 * metadata to audio.showTrackInfo. An error with either of two codes stores the url argument in
 * audio.lastHtml.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162614MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162614 audio;
    final AudioItem item;

    Audio162614MetadataDownloadListener(Audio162614 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The item captured at construction is paired with the metadata, so each listener serves
        // one item.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP keep the returned HTML in audio.lastHtml. Every other code
        // discards it.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_HTTP: {
                audio.lastHtml = url;
                break;
            }

            default: {
                break;
            }
        }
    }
}
