package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Forwards metadata downloads for the AudioItem captured at construction to the outer instance.
 */
final class Audio162596$16
implements MetadataFetchTask.DownloadListener
{
    final Audio162596 outer;
    final AudioItem item;
    
    Audio162596$16(Audio162596 audio162596, AudioItem audioitem)
    {
        outer = audio162596;
        item = audioitem;
    }
    
    @Override
    public final void onDownloadComplete(TrackMetadata trackmetadata)
    {
        outer.updateTrackMetadata(item, trackmetadata);
    }
    
    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep their message in downloadStatusMessage. Every other
        // code is ignored.
        switch (i)
        {
        default:
            return;

        case -3:
        case -1:
            outer.downloadStatusMessage = s;
            break;
        }
    }
}
