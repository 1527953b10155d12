/*
 * Fills Audio162588's track-info fields from the item alone, with artist, album, year and
 * shoutcast left blank. It then closes the progress dialog, resets the scroll and opens the
 * track-info dialog.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162588ShowTrackInfoRunnable implements Runnable
{
    private final AudioItem item;
    private final Audio162588 audio;

    Audio162588ShowTrackInfoRunnable(final Audio162588 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // dialog 3: track info progress
        audio.removeDialog(3);
        // Both references are cleared, so no lookup task or pending item stays attached to the
        // activity.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // dialog 2: track info
        audio.showDialog(2);
    }
}
