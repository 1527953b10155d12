package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Bound to one activity and item for the length of a single download.
 */
final class Audio162612$16
    implements TrackDownloader.DownloadListener
{
    final Audio162612 audio;
    final AudioItem item;

 
    Audio162612$16(Audio162612 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        Audio162612.access$3100(audio, item, trackmetadata);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep their message. Any other status code is ignored.
        if (code == -3 || code == -1)
        {
            audio.downloadStatusMessage = message;
        }
    }
}
