package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the activity's track fields from the item and any loaded info, then opens dialog 2 in
 * place of dialog 3.
 */
final class Audio162617$17 implements TrackInfoListener
{
    final Audio162617 this$0;
    final AudioItem val$item;

    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.genre;
        } else
        {
            // With no track info, these fields are blank strings rather than null.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.url;
        this$0.trackInfoScrollY = 0;
        // All track fields are set before this flag and before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }

    Audio162617$17(final Audio162617 activity, final AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
