package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * Fills the same fields as Audio163047$17 without track info. Here access$5300 runs before the
 * fields are filled.
 */
final class Audio163047$18
  implements Runnable
{
  final Audio163047 audioManager;
  final AudioItem item;

  Audio163047$18(Audio163047 audio, AudioItem audioItem)
  {
    audioManager = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    audioManager.removeDialog(3);
    Audio163047.access$5100(audioManager);
    Audio163047.access$5300(audioManager);
    audioManager.trackInfoTitle = item.title;
    audioManager.trackInfoArtist = "";
    audioManager.trackInfoAlbum = "";
    audioManager.trackInfoYear = "";
    audioManager.trackInfoShoutcast = "";
    audioManager.trackInfoDescription = item.description;
    Audio163047.access$4900(audioManager);
    audioManager.showingTrackInfo = true;
    audioManager.showDialog(2);
  }
}
