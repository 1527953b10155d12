package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162599$16 implements MetadataFetchTask.DownloadListener {
    final Audio162599 this$0;
    final AudioItem val$downloaded;
    
    Audio162599$16(final Audio162599 this$0, final AudioItem val$downloaded) {
        this.this$0 = this$0;
        this.val$downloaded = val$downloaded;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.this$0.showTrackInfoDialog(this.val$downloaded, metadata);
    }
    
    @Override
    public final void onError(final String toastMessage, final int resultCode) {
        // Only result codes -3 and -1 keep the message in lastBadHtml. All other codes drop
        // it.
        switch (resultCode) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = toastMessage;
                break;
            }
            default: {
                break;
            }
        }
    }
}
