package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162566$17 implements TrackInfoListener
{
final Audio162566 this$0;
final AudioItem val$item;

    Audio162566$17(Audio162566 audio162566, AudioItem audioitem)
    {
        this.this$0 = audio162566;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed rather than dismissed, so it is recreated instead of reused the next
        // time it is shown.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.trackInfoTitle = val$item.title;
        // Without track info these fields become empty strings, so nothing from a previous track
        // is shown.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The scroll is reset and the flag is set before the pending item is cleared and dialog 2
        // is shown.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
