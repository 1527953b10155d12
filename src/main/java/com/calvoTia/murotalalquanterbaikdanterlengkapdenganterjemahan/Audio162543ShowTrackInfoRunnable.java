/*
 * Opens dialog 2 for one item on an Audio162543 activity without any fetched track info. run first
 * discards dialog 3 and clears the running task and the pending item. It then fills the title and
 * description from the item, blanks the Shoutcast text and resets the saved scroll to 0.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162543ShowTrackInfoRunnable implements Runnable
{
    final Audio162543 outer;

    final AudioItem trackItem;

    Audio162543ShowTrackInfoRunnable(final Audio162543 theOuter, final AudioItem item)
    {
        outer = theOuter;
        trackItem = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info listener, but with no info available: artist, album and
        // year are always empty.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;

        outer.trackInfoTitle = trackItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
