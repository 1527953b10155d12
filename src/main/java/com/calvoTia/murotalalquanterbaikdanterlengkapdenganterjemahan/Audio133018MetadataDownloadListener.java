package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Metadata callback tied to one activity and one item. Only ERROR_HTTP and ERROR_BAD_PAGE store the
 * url on the activity, and other codes are ignored.
 */
final class Audio133018MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio133018 activity;
    final AudioItem item;

    Audio133018MetadataDownloadListener(Audio133018 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch(code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.activity.lastBadHtml = url;
                break;
            default:
                break;
        }

    }
}
