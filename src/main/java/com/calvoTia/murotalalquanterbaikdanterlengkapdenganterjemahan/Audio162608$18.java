package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162608$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Fallback display with only title and description. The other activity-level fields are
        // blanked so an earlier track's values don't show.
        activity.removeDialog(3);
        Audio162608.access$5100(activity);
        Audio162608.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio162608.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio162608 activity;
    final AudioItem item;

    Audio162608$18(Audio162608 audiokitabollahhq, AudioItem audioitem)
    {
        activity = audiokitabollahhq;
        item = audioitem;
    }
}
