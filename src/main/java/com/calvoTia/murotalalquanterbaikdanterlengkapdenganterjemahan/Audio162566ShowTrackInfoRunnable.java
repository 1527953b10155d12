package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * This fallback shows only the item's own title and description, with the other fields empty.
 */
final class Audio162566ShowTrackInfoRunnable implements Runnable
{
final Audio162566 activity;
final AudioItem item;

    Audio162566ShowTrackInfoRunnable(Audio162566 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        // Here the pending item is cleared before the fields are filled, while the track info
        // listener clears it afterwards.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
