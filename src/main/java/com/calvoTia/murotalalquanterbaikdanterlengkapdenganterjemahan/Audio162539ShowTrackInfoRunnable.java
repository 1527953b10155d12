/*
 * Opens dialog 2 for one item without a lookup result. The field values match a null result in
 * Audio162539TrackInfoListener, except that pendingTrackInfoItem is cleared before the fields
 * rather than after them.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

final class Audio162539ShowTrackInfoRunnable implements Runnable {
final Audio162539 owner;
final AudioItem item;

Audio162539ShowTrackInfoRunnable(Audio162539 owner, AudioItem item) {
    super();
    this.owner = owner;
    this.item = item;
}

@Override
public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
}
}
