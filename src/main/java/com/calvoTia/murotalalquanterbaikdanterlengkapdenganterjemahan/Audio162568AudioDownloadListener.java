/*
 * Receives the result of a metadata fetch for one audio item. On success, the item and its
 * metadata are handed to the owning Audio162568's showTrackInfo. On error, the failing url may be
 * recorded in that object's lastHtml field.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162568AudioDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162568 audio;
    /**
     * The item whose metadata was requested; it is passed back unchanged to showTrackInfo with the
     * loaded data.
     */
    final AudioItem item;

    Audio162568AudioDownloadListener(
        Audio162568 _audio162568,
        AudioItem _item) {
        audio = _audio162568;
        item = _item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastHtml. Other codes are ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                audio.lastHtml = url;
            default:
                break;
        }
    }
}
