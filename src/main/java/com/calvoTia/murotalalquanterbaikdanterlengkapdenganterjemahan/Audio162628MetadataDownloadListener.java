/*
 * Passes a metadata fetch result for one item back to audio, where loaded metadata goes to
 * showTrackInfo together with the item given at construction.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Receives the metadata download result for one item on behalf of audio.
 */
final class Audio162628MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162628 audio;
    final AudioItem item;

    Audio162628MetadataDownloadListener(Audio162628 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Only HTTP and bad-page errors record the failing url here, and any other code
                // leaves lastBadHtml as it was.
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
