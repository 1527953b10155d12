package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            MetadataFetchTask, AudioItem, TrackMetadata, Audio163046

final class Audio163046$16
    implements MetadataFetchTask.DownloadListener {

    final AudioItem val$ai;
    final Audio163046 this$0;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Hands the fetched metadata and the item it was requested for to the activity for
        // display.
        this$0.showTrackInfoDialog(val$ai, trackmetadata);
    }

    @Override
    public final void onError(String s, int code) {
        // Only codes -3 and -1 record the message into metadataErrorMessage. Every other status
        // code is ignored.
        switch (code) {
            case -3:
            case -1:
                this$0.metadataErrorMessage = s;
                break;
            default:
                break;
        }
    }

    Audio163046$16(Audio163046 audio163046, AudioItem audioitem) {
        this$0 = audio163046;
        val$ai = audioitem;
    }
}
