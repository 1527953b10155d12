package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/** A handler for the event raised when a TrackMetadata fetch completes. */
final class Audio133013TrackMetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio133013 owner;
    final AudioItem item;

    Audio133013TrackMetadataListener(Audio133013 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Passes the fetched metadata to the owner with the item captured at construction.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.owner.applyTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url on the owner; other codes are ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.owner.lastBadHtml = url;
                break;
        }
    }
};
