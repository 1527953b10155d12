/*
 * Removes dialog 3 from the Audio162620 activity and shows the unable_to_get_track_info string in
 * a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162620TrackInfoErrorRunnable implements Runnable {
  Audio162620TrackInfoErrorRunnable(final Audio162620 owner) {
    this.owner = owner;
  }

  final Audio162620 owner;

  @Override
  public final void run() {
    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
