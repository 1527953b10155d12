package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Forwards fetched metadata to the outer activity for the captured item.
 */
final class Audio163062MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163062 outer;
    final AudioItem item;

    Audio163062MetadataDownloadListener(Audio163062 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        outer.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            // ERROR_HTTP and ERROR_BAD_PAGE store the text in lastBadHtml and fall through to return. Every
            // other code is ignored.
            case 0xfffffffd:
            case 0xffffffff:
                outer.lastBadHtml = url;
            default:
                return;
        }
    }
}
