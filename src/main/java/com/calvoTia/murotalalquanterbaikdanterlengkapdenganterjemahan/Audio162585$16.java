package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Metadata callback for one item. On error codes -3 and -1 the returned HTML is kept in lastBadUrl,
 * and other codes are ignored.
 */
final class Audio162585$16 implements MetadataFetchTask.DownloadListener {
    final Audio162585 this$0;
    final AudioItem val$audioItem;

    Audio162585$16(final Audio162585 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$audioItem, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadUrl = lastHtml;
            }
            default: {}
        }
    }
}
