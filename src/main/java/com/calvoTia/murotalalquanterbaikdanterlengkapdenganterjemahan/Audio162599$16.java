package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162599$16 implements MetadataTask.DownloadListener {
    final Audio162599 this$0;
    final AudioItem val$downloaded;
    
    Audio162599$16(final Audio162599 this$0, final AudioItem val$downloaded) {
        this.this$0 = this$0;
        this.val$downloaded = val$downloaded;
    }
    
    @Override
    public final void onMetadataDownloaded(final TrackMetadata metadata) {
        Audio162599.access$3100(this.this$0, this.val$downloaded, metadata);
    }
    
    @Override
    public final void onMessage(final String toastMessage, final int resultCode) {
        // Only result codes -3 and -1 keep the message in metadataMessage. All other codes drop
        // it.
        switch (resultCode) {
            case -3:
            case -1: {
                this.this$0.metadataMessage = toastMessage;
                break;
            }
            default: {
                break;
            }
        }
    }
}
