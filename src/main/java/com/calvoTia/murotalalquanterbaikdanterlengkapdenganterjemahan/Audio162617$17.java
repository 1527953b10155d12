package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the activity's track fields from the item and any loaded info, then opens dialog 2 in
 * place of dialog 3.
 */
final class Audio162617$17 implements TrackInfoListener
{
    final Audio162617 this$0;
    final AudioItem val$item;

    public final void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audio162617.access$5100(this$0);
        this$0.trackTitle = val$item.title;
        if (trackInfo != null)
        {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackGenre = trackInfo.genre;
        } else
        {
            // With no track info, these fields are blank strings rather than null.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$item.url;
        Audio162617.access$4900(this$0);
        // All track fields are set before this flag and before showDialog(2).
        this$0.trackInfoReady = true;
        Audio162617.access$5300(this$0);
        this$0.showDialog(2);
    }

    Audio162617$17(final Audio162617 activity, final AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
