package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163088ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
    final Audio163088 activity;

    Audio163088ShowTrackInfoRunnable(Audio163088 audio, AudioItem audioItem) {
      activity = audio;
      item = audioItem;
    }

    /**
     * Same fields as the TrackInfo callback, but with no info: only the title and description come
     * from the item. The pending item is cleared here before the fields are filled.
     */
    @Override
    public final void run() {
      activity.removeDialog(3);

      activity.metadataTask = null;

      activity.pendingTrackInfoItem = null;

      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
}
