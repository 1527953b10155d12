package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the item with blank artist, album, genre and comment, using only its title and
 * description.
 */
final class Audio162596$18
implements Runnable
{
    final Audio162596 outer;
    final AudioItem item;
    
    Audio162596$18(Audio162596 audio162596, AudioItem audioitem)
    {
        outer = audio162596;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetPlayer();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackViews();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
