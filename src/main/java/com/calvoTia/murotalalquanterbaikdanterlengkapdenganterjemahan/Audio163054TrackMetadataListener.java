package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Receives the metadata fetch result for one AudioItem and passes it to the activity.
 */
final class Audio163054TrackMetadataListener implements MetadataFetchTask.DownloadListener {
    final Audio163054 activity;
    final AudioItem item;

    Audio163054TrackMetadataListener(Audio163054 audio163054, AudioItem audioItem) {
        this.activity = audio163054;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int httpStatus) {
        // Only statuses -1 and -3 store the url in lastTrackInfoHtml. Any other status is ignored.
        switch(httpStatus) {
            case -1:
            case -3: {
                this.activity.lastTrackInfoHtml = url;
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
