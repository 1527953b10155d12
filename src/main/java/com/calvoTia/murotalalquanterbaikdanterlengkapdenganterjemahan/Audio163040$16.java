package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163040$16 implements MetadataFetchTask.DownloadListener {
    final Audio163040 this$0;
    final AudioItem val$item;

    Audio163040$16(Audio163040 audio163040, AudioItem audioItem) {
        this.this$0 = audio163040;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the returned html in lastBad7Html. Any other failure leaves it
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = html;
                break;
            default:
                break;
        }
    }
}
