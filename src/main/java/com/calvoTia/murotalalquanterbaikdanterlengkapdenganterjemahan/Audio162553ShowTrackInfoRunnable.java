package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

  // Shows the track info dialog with only the item's title and description.
    final class Audio162553ShowTrackInfoRunnable implements Runnable {
      Audio162553ShowTrackInfoRunnable(final Audio162553 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
      }

      @Override
      public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Unlike the track-info listener, this clears the pending item before the fields are filled.
        outer.pendingTrackItem = null;
        outer.trackTitle = audioItem.title;
        // Every field except title and description is cleared, so nothing from an earlier track is
        // shown.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = audioItem.description;
        outer.scrollPosition = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
      }

      final Audio162553 outer;
      final AudioItem audioItem;
    }
