/*
 * Shows the Audio162620 track info dialog built from the item alone: dialog 3 is removed, the task
 * and pending item are cleared, title and description are copied, the other fields are emptied and
 * the scroll is reset to the top before dialog 2 is shown.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162620ShowTrackInfoRunnable implements Runnable {
  Audio162620ShowTrackInfoRunnable(final Audio162620 owner,
      final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio162620 owner;
  final AudioItem item;

  @Override
  public final void run() {
    owner.removeDialog(3);

    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = this.item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;

    owner.showDialog(2);
  }
}
