/*
 * Shows the track info dialog for one item with no fetched details. Dialog 3 is removed and
 * trackInfoTask and trackInfoItem are cleared. The title comes from the item, the description
 * field takes the item's url, and the rest is blanked.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162612ShowTrackInfoRunnable
    implements Runnable
{
    final Audio162612 audio;
    final AudioItem item;

    Audio162612ShowTrackInfoRunnable(Audio162612 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.url;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
