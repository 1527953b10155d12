/*
 * Bound to one activity and one item, run() closes dialog 3, drops the activity's pending lookup
 * references, fills its track-info fields from the item and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fallback that shows dialog 2 with only the item's title and description; every other field is
 * empty.
 */
final class Audio162609ShowTrackInfoRunnable implements Runnable {
    final Audio162609 audio;
    final AudioItem item;
    
    Audio162609ShowTrackInfoRunnable(Audio162609 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag and every field are set before showDialog(2), so the dialog is built from this
        // item's values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
