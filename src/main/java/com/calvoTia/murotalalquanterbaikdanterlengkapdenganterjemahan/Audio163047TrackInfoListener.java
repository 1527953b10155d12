/*
 * Applies a finished track-info lookup to an Audio163047 screen: it closes dialog 3, drops the
 * task reference, copies the item's title and description and the TrackInfo's artist, album and
 * year into the screen, resets the scroll offset, clears the pending item and opens dialog 2.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio163047TrackInfoListener implements TrackInfoListener
{
  final Audio163047 activity;
  final AudioItem item;

  Audio163047TrackInfoListener(Audio163047 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    // The task has delivered its result, so the screen stops holding it.
    activity.trackInfoTask = null;
    activity.trackInfoTitle = item.title;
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
    // Fields are filled before the scroll reset and showDialog(2) run, so both see this item's values.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // trackInfoItem is cleared only after all fields are set, whereas
    // Audio163047ShowTrackInfoRunnable clears it first.
    activity.trackInfoItem = null;
    activity.showDialog(2);
  }
}
