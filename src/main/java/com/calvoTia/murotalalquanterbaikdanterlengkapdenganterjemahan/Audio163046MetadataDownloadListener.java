/*
 * Passes the result of a MetadataFetchTask for one AudioItem to an Audio163046 screen. Loaded
 * TrackMetadata goes with the item to showTrackInfoDialog. An ERROR_HTTP or ERROR_BAD_PAGE failure
 * stores the failing URL in metadataErrorMessage, and every other error code is ignored.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// Referenced classes of package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan:
//            MetadataFetchTask, AudioItem, TrackMetadata, Audio163046

final class Audio163046MetadataDownloadListener
    implements MetadataFetchTask.DownloadListener {

    final AudioItem item;
    final Audio163046 activity;

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        activity.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                // Only the URL is recorded here; no dialog is closed and no message is shown.
                activity.metadataErrorMessage = url;
                break;
            default:
                break;
        }
    }

    Audio163046MetadataDownloadListener(Audio163046 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
