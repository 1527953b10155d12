/*
 * Ends a track info request for an item without fetched metadata: the progress dialog 3 is
 * removed, the task and pending item are cleared, and the info dialog 2 opens.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162621ShowTrackInfoRunnable
        implements Runnable
{
    final Audio162621 outer;

    final AudioItem item;

    Audio162621ShowTrackInfoRunnable(final Audio162621 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // Artist, album, year and stream details are blanked, so only the item's own title and
        // description fill the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
