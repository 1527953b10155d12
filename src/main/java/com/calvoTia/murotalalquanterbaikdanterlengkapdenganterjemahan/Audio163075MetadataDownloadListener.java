package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163075MetadataDownloadListener
implements MetadataFetchTask.DownloadListener {
    final Audio163075 outer;
    final AudioItem item;

    Audio163075MetadataDownloadListener(Audio163075 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    /**
     * Only ERROR_BAD_PAGE and ERROR_HTTP keep the response text in lastHtml, and every other error code is
     * dropped.
     */
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_PAGE: 
            case MetadataFetchTask.ERROR_HTTP: {
                this.outer.lastHtml = url;
            }
        }
    }
}
