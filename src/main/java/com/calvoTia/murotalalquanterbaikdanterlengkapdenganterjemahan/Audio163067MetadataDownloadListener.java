package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

// receives the result of the metadata download for an audio item
final class Audio163067MetadataDownloadListener
    implements MetadataFetchTask.DownloadListener
{

    final AudioItem item;
    final Audio163067 audio;
    
    Audio163067MetadataDownloadListener(Audio163067 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        audio.onTrackInfoLoaded(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the url in audio.lastHtml. Every other code is
        // ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                audio.lastHtml = url;
        }
    }
    
}
