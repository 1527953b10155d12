/*
 * Runnable that closes dialog 3 on one activity and then shows a long toast saying the track info
 * could not be fetched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162613TrackInfoErrorRunnable implements Runnable {
  final Audio162613 activity;

  Audio162613TrackInfoErrorRunnable(Audio162613 activity) {
    this.activity = activity;
  }

  public final void run() { this.activity.removeDialog(3);
    // The 1 selects Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
