package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * This fallback shows only the item's own title and description, with the other fields empty.
 */
final class Audio162566$18 implements Runnable
{
final Audio162566 this$0;
final AudioItem val$item;

    Audio162566$18(Audio162566 audio162566, AudioItem audioitem)
    {
        this.this$0 = audio162566;
        this.val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        // Here the pending item is cleared before the fields are filled, while the track info
        // listener clears it afterwards.
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
