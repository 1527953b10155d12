package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the track info fields for one AudioItem, then swaps dialog 3 for dialog 2.
 */
final class Audio162596$17
implements TrackInfoListener
{
    final Audio162596 outer;
    final AudioItem item;
    
    Audio162596$17(Audio162596 audio162596, AudioItem audioitem)
    {
        outer = audio162596;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and genre are blanked. Title and description always
        // come from the item.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoGenre = trackinfo.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackViews();
        // Marked ready only after the views are refreshed and before dialog 2 is shown.
        outer.trackInfoReady = true;
        outer.resetPlayer();
        outer.showDialog(2);
    }
}
