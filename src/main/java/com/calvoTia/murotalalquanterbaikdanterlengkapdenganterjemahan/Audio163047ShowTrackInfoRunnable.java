package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the same fields as Audio163047TrackInfoListener without track info. Here the pending item is cleared before the
 * fields are filled.
 */
final class Audio163047ShowTrackInfoRunnable
  implements Runnable
{
  final Audio163047 audioManager;
  final AudioItem item;

  Audio163047ShowTrackInfoRunnable(Audio163047 audio, AudioItem audioItem)
  {
    audioManager = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    audioManager.removeDialog(3);
    audioManager.trackInfoTask = null;
    audioManager.trackInfoItem = null;
    audioManager.trackInfoTitle = item.title;
    audioManager.trackInfoArtist = "";
    audioManager.trackInfoAlbum = "";
    audioManager.trackInfoYear = "";
    audioManager.trackInfoShoutcast = "";
    audioManager.trackInfoDescription = item.description;
    audioManager.trackInfoScrollY = 0;
    audioManager.showingTrackInfo = true;
    audioManager.showDialog(2);
  }
}
