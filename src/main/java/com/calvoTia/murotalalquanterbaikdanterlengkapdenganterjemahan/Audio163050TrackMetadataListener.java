/*
 * Forwards a metadata fetch result for its item to the activity: loaded metadata is shown through
 * showTrackInfo with the item captured at construction.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes metadata for one item to audio and keeps certain error texts.
 */
final class Audio163050TrackMetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio163050 audio;
    final AudioItem item;

    Audio163050TrackMetadataListener(Audio163050 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the url in lastErrorHtml; other codes leave the
        // previous value in place.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                audio.lastErrorHtml = url;
                break;
            default:
                break;
        }
    }
}
