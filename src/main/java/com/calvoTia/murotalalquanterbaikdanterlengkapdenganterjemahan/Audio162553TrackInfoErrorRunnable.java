package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

  // Tells the user that the track info could not be fetched.
    final class Audio162553TrackInfoErrorRunnable implements Runnable {
      Audio162553TrackInfoErrorRunnable(final Audio162553 outer) {
        this.outer = outer;
      }

      @Override
      public final void run() {
        // Dialog 3 is removed before the toast, as in the other track-info callbacks.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }

      final Audio162553 outer;
    }
