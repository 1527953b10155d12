/*
 * Callback for one AudioItem's track info lookup that writes the outcome into the Audio163038
 * activity's track info fields, clears its task and pending item, and swaps dialog 3 for dialog 2.
 * Title and description always come from the item itself. Only artist, album and year depend on
 * the lookup, and shoutcast is always blanked.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163038TrackInfoListener implements TrackInfoListener
{
    final Audio163038 outer;
    final AudioItem item;

    Audio163038TrackInfoListener( final Audio163038 activity, final AudioItem item ) {
        super();
        outer = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;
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
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
