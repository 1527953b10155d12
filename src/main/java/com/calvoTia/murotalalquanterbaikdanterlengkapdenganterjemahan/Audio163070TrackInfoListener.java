/*
 * Handles the result of a track info lookup for one AudioItem on the Audio163070 owner. It removes
 * dialog 3, clears trackInfoTask and pendingTrackItem, fills the shared trackInfo fields, and only
 * then shows dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163070TrackInfoListener
  implements TrackInfoListener
{
  final Audio163070 activity;
  final AudioItem item;

  Audio163070TrackInfoListener(Audio163070 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
    // Artist, album and year come from the result; a null result leaves all three empty.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrackItem = null;
    activity.showDialog(2);
  }
}
