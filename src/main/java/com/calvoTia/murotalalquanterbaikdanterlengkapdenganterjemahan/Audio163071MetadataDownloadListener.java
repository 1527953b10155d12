package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163071MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163071 activity;
    final AudioItem item;

    Audio163071MetadataDownloadListener(Audio163071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        activity.onTrackInfoLoaded(item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in lastHtml. Any other code is dropped,
        // and the previous url stays.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                activity.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
