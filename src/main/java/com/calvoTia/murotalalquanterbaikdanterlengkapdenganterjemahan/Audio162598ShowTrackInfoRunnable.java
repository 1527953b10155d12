/*
 * Fallback that removes dialog 3, clears the owner's pending task and item, fills only the title
 * and description from the item, blanks the rest and shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162598ShowTrackInfoRunnable
    implements Runnable
{

    final Audio162598 owner;
    final com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioItem item;

    Audio162598ShowTrackInfoRunnable(Audio162598 owner, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // These fields get empty strings, not null, so no values from an earlier track remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Scrolling resets to the top for the new track.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
