package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163040MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163040 activity;
    final AudioItem item;

    Audio163040MetadataDownloadListener(Audio163040 audio163040, AudioItem audioItem) {
        this.activity = audio163040;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the returned html in lastBad7Html. Any other failure leaves it
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBad7Html = html;
                break;
            default:
                break;
        }
    }
}
