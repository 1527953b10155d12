/*
 * Success callback for one item: removes dialog 3, clears trackInfoTask, fills the owner's track
 * info fields from the item and the given TrackInfo, resets scrolling, clears trackInfoItem and
 * shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162598TrackInfoListener implements com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.TrackInfoListener {
    final Audio162598 owner;
    final com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioItem item;

    Audio162598TrackInfoListener(Audio162598 owner, com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year as empty strings.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        // Title and description always come from the item, never from trackinfo, and shoutcast is
        // always blank.
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set before dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
