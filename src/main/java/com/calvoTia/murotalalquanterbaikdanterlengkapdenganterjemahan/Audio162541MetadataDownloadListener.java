package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162541MetadataDownloadListener implements MetadataFetchTask.DownloadListener
{
    Audio162541MetadataDownloadListener(Audio162541 audio162541, AudioItem audioitem)
    {
        activity = audio162541;
        audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(audioItem, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
    	// Only codes -3 and -1 keep the message text in lastHtml. Every other code is ignored.
    	switch (i) {
    	case -3 : // Fall through
    	case -1 :
    		activity.lastHtml = s;
    		break;

    	default:
    		break;
    	}
    }

    final Audio162541 activity;
    final AudioItem audioItem;
}
