/*
 * Finishes a track info request for one AudioItem on an Audio162543. It removes dialog 3, clears
 * the task and the pending item, fills the trackInfo fields and shows dialog 2. Title and
 * description come from the item. Artist, album and year come from the TrackInfo, or are empty
 * strings when it is null.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162543TrackInfoListener implements TrackInfoListener
{
    final Audio162543 outer;

    final AudioItem trackItem;

    Audio162543TrackInfoListener(final Audio162543 theOuter, final AudioItem item)
    {
        outer = theOuter;
        trackItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = trackItem.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
