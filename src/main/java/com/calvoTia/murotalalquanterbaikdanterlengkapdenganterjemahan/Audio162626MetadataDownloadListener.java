package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes metadata download results to the activity for the given item.
 */
final class Audio162626MetadataDownloadListener implements MetadataFetchTask.DownloadListener {

    private final Audio162626 owner;

    private final AudioItem item;

    Audio162626MetadataDownloadListener(Audio162626 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.processTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // only these error codes keep the url
        switch (error) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                this.owner.lastBadHtml = url;
                break;
            // Other error codes leave lastBadHtml holding whatever an earlier failure stored.
            default:
                break;
        }
    }
}
