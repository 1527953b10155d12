/*
 * Sends the outcome of one item's metadata fetch to its owner. Loaded metadata goes to
 * showTrackInfoDialog with that item, and ERROR_HTTP or ERROR_BAD_PAGE store the given url.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162616MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162616 outer;

    final AudioItem item;

    Audio162616MetadataDownloadListener(Audio162616 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the returned HTML in lastBadHtml. Other codes are ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Each such error replaces the value stored by the one before.
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
