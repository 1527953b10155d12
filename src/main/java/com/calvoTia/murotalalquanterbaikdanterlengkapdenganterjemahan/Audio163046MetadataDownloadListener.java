package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            MetadataFetchTask, AudioItem, TrackMetadata, Audio163046

final class Audio163046MetadataDownloadListener
    implements MetadataFetchTask.DownloadListener {

    final AudioItem item;
    final Audio163046 activity;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Hands the fetched metadata and the item it was requested for to the activity for
        // display.
        activity.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int code) {
        // Only codes -3 and -1 record the message into metadataErrorMessage. Every other status
        // code is ignored.
        switch (code) {
            case -3:
            case -1:
                activity.metadataErrorMessage = s;
                break;
            default:
                break;
        }
    }

    Audio163046MetadataDownloadListener(Audio163046 audio163046, AudioItem audioitem) {
        activity = audio163046;
        item = audioitem;
    }
}
