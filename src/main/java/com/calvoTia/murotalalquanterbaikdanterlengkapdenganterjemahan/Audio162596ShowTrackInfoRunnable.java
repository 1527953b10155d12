/*
 * Fallback Runnable that swaps dialog 3 for dialog 2 on Audio162596 and fills only the title and
 * description from the item.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Shows the item with blank artist, album, genre and comment, using only its title and
 * description.
 */
final class Audio162596ShowTrackInfoRunnable
implements Runnable
{
    final Audio162596 outer;
    final AudioItem item;
    
    Audio162596ShowTrackInfoRunnable(Audio162596 screen, AudioItem audioItem)
    {
        outer = screen;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The task and trackInfoItem are cleared before the fields are filled, unlike
        // Audio162596TrackInfoListener, which clears trackInfoItem after them.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
