package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162575$17 implements TrackInfoListener
{
    final Audio162575 this$0;
    final AudioItem val$a;

    Audio162575$17(Audio162575 audio, AudioItem audioitem)
    {
        this$0 = audio;
        this.val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the task cleared before the fields are filled and dialog 2 is
        // shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with blank artist, album and year. Title and
        // description always come from the item.
        if (trackinfo != null)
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
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
