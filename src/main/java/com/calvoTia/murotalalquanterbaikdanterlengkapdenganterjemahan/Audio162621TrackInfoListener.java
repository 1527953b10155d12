/*
 * Applies a finished track info lookup for one item to the Audio162621 activity and opens its info
 * dialog. Dialog 3 is removed and the task cleared first; title and description come from the
 * item, artist, album and year from the result, and the stream text is emptied before dialog 2 is
 * shown.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162621TrackInfoListener
        implements TrackInfoListener
{
    final Audio162621 outer;

    final AudioItem item;

    Audio162621TrackInfoListener(final Audio162621 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty.
        if (null != trackInfo)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
