/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * track info fields, task and pending item as they were.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162539TrackInfoErrorRunnable implements Runnable {
final Audio162539 owner;

Audio162539TrackInfoErrorRunnable(Audio162539 owner) {
    super();
    this.owner = owner;
}

@Override
public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
