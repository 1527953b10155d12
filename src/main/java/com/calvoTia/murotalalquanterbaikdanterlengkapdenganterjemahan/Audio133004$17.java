package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final
class Audio133004$17 implements TrackInfoListener
{
    final Audio133004 this$0;
    final AudioItem val$item;

    Audio133004$17(Audio133004 audio133004_this, AudioItem audioitem)
    {
        this$0 = audio133004_this;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no info, artist, album and year are reset to empty strings, so values from an
        // earlier track are not shown.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
