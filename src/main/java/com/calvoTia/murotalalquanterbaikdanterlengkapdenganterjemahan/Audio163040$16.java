package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163040$16 implements MetadataFetchTask.DownloadListener {
    final Audio163040 this$0;
    final AudioItem val$item;

    Audio163040$16(Audio163040 audio163040, AudioItem audioItem) {
        this.this$0 = audio163040;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloadDone(TrackMetadata metadata) {
        Audio163040.access$3100(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onDownloadFailure(String html, int errorCode) {
        // Only these two codes keep the returned html in lastBadHtml. Any other failure leaves it
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
