package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163082$16 implements MetadataDownloader.DownloadListener {
    final Audio163082 this$0;
    final AudioItem val$item;

    Audio163082$16(Audio163082 audio163082, AudioItem audioItem) {
        this.this$0 = audio163082;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // The item and its loaded metadata are handed back to the activity.
        Audio163082.access$3100(this.this$0, this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the message as lastErrorHtml. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastErrorHtml = str;
                return;
            default:
                return;
        }
    }
}
