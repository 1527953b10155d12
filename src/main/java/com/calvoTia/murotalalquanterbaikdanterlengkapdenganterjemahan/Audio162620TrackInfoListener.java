/*
 * Turns a finished track info lookup into the Audio162620 activity's dialog: dialog 3 goes, the
 * task and pending item are cleared, title and description come from the item and artist, album
 * and year from the result, then dialog 2 opens with its scroll at the top.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162620TrackInfoListener implements TrackInfoListener {
  Audio162620TrackInfoListener(final Audio162620 owner,
      final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio162620 owner;
  final AudioItem item;

  @Override
  public final void onTrackInfo(final TrackInfo metadata) {
    owner.removeDialog(3);

    owner.trackInfoTask = null;
    owner.trackInfoTitle = this.item.title;
    // A null result gives empty artist, album and year.
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackInfoItem = null;
    owner.showDialog(2);
  }
}
