package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes downloaded metadata for the captured item on to the track info dialog.
 */
final class Audio162575$16 implements MetadataFetchTask.DownloadListener
{
    final Audio162575 this$0;
    final AudioItem val$a;

    Audio162575$16(Audio162575 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$a = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfoDialog(val$a, trackmetadata);
    }

    @Override
    public final void onError(String html, int nStatus)
    {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml; every other status is ignored.
        switch (nStatus)
        {
        case - 3: 
        case - 1: 
        	this$0.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
    
}
