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
        // Only codes -3 and -1 keep the reported text. Every other code is ignored, and
        // nothing is shown to the user here.
        switch (code)
        {
            case -3:
            case -1:
                
                // keep the text reported with these failure codes
                audio.lastBadHtml = url;
                
                break;
        }
    }
}
