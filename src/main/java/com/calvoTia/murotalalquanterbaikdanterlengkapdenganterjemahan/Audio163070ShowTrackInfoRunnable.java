/*
 * Shows the Audio163070 owner's dialog 2 for one item without any lookup data. It closes dialog 3,
 * drops trackInfoTask and pendingTrackItem, takes title and description from the item, and blanks
 * artist, album, year and shoutcast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163070ShowTrackInfoRunnable
  implements Runnable
{
  final Audio163070 activity;
  final AudioItem item;

  Audio163070ShowTrackInfoRunnable(Audio163070 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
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
