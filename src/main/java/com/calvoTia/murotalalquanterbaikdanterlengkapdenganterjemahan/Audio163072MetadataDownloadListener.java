package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes fetched metadata for this item on to audio.
 */
final class Audio163072MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio163072 audio;
    final AudioItem item;
    
    Audio163072MetadataDownloadListener(final Audio163072 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    } //end Constructor
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        audio.onTrackInfoReady(item, metadata);
    } //end onMetadataLoaded
    
    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url, as lastBadHtml. Other statuses are ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP: 
            case MetadataFetchTask.ERROR_BAD_PAGE: {
                audio.lastBadHtml = url;
                break;
            } //end case
        } //end switch
    } //end onError
    
} //end Audio163072MetadataDownloadListener
