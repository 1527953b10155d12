/*
 * Applies a finished track info lookup to the screen for one item, then swaps dialog 3 for dialog
 * 2. Title and description are taken from the item. Artist, album and the year field come from the
 * result, or are blanked when it is null. trackInfoTask and trackInfoItem are both cleared.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162596TrackInfoListener
implements TrackInfoListener
{
    final Audio162596 outer;
    final AudioItem item;
    
    Audio162596TrackInfoListener(Audio162596 screen, AudioItem audioItem)
    {
        outer = screen;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Marked showing only after the scroll position is reset and before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
