package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Passes downloaded metadata for the captured item on to the track info dialog.
 */
final class Audio162575MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    final Audio162575 activity;
    final AudioItem item;

    Audio162575MetadataDownloadListener(Audio162575 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String html, int nStatus)
    {
        // Only statuses -3 and -1 keep the HTML in lastBadHtml; every other status is ignored.
        switch (nStatus)
        {
        case - 3: 
        case - 1: 
        	activity.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
    
}
