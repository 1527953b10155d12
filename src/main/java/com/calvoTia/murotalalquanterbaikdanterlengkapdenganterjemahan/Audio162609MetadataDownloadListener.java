package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Handles the metadata download for one item. Success applies the result to that item; error codes
 * ERROR_HTTP and ERROR_BAD_PAGE keep the message in lastHtml, and other codes are ignored.
 */
final class Audio162609MetadataDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audio162609 audio;
    final AudioItem item;
    
    Audio162609MetadataDownloadListener(Audio162609 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch(code)
        {
        case MetadataFetchTask.ERROR_HTTP: 
        case MetadataFetchTask.ERROR_BAD_PAGE: 
            audio.lastHtml = url;
            break;
        }
    }
}
