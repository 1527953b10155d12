package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes metadata download results for one item back to Audio133017.
 */
final class Audio133017MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio133017 activity;
    final AudioItem item;
    
    Audio133017MetadataDownloadListener(Audio133017 screen, AudioItem item) {
        activity = screen;
        this.item = item;
    }

    @Override
    public void onError(String url, int statusCode) {
        switch (statusCode) {
            // Only codes -3 and -1 record the url in lastBad7Html. Every other code leaves it
            // untouched.
            case -3:
            case -1:
                activity.lastBad7Html = url;
                break;
            default:
                break;
        }
    }

    @Override
    public void onMetadataLoaded(TrackMetadata metadata) {
        activity.onTrackInfoLoaded(item, metadata);
    }
}
