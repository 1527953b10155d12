package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Bound to one activity and item for the length of a single download.
 */
final class Audio162612MetadataDownloadListener
    implements MetadataFetchTask.DownloadListener
{
    final Audio162612 audio;
    final AudioItem item;

 
    Audio162612MetadataDownloadListener(Audio162612 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message. Any other status code is ignored.
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = message;
        }
    }
}
