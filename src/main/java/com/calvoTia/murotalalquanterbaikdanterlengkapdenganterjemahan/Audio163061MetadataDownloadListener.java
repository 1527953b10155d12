package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes downloaded metadata for item on to its owner and keeps raw download data for certain
 * status codes.
 */
final class Audio163061MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163061 owner;

    final AudioItem item;

    Audio163061MetadataDownloadListener(Audio163061 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata md) {
        owner.showTrackInfo(item, md);
    }

    @Override
    public final void onError(String data, int statusCode) {
        switch (statusCode) {
            // For codes -3 and -1 the received data is stored in owner.lastHtml. All other codes
            // are ignored.
            case -3:
            case -1:
                this.owner.lastHtml = data;
                break;
            default:
                break;
        }
    }
}
