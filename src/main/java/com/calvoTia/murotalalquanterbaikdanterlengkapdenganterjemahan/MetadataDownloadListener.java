package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes metadata download results for one item back to Audio133017.
 */
final class MetadataDownloadListener implements TrackMetadataDownloader.DownloadListener {
    final Audio133017 activity;
    final AudioItem item;
    
    MetadataDownloadListener(Audio133017 audioAdapter, AudioItem item) {
        activity = audioAdapter;
        this.item = item;
    }

    @Override
    public void onStatus(String url, int statusCode) {
        switch (statusCode) {
            // Only codes -3 and -1 record the url in metadataErrorUrl. Every other code leaves it
            // untouched.
            case -3:
            case -1:
                activity.metadataErrorUrl = url;
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloaded(TrackMetadata metadata) {
        Audio133017.showTrackMetadata(activity, item, metadata);
    }
}
