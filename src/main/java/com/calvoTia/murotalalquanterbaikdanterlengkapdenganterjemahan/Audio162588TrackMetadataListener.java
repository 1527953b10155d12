package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162588TrackMetadataListener implements MetadataFetchTask.DownloadListener
{
    private final AudioItem item;
    private final Audio162588 audio;

    Audio162588TrackMetadataListener(final Audio162588 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata)
    {
        audio.applyTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code)
    {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the reported text. Every other code is ignored, and
        // nothing is shown to the user here.
        switch (code)
        {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                
                // keep the text reported with these failure codes
                audio.lastBadHtml = url;
                
                break;
        }
    }
}
