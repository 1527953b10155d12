/*
 * Removes dialog 3 from the Audio162595 instance, then shows a long unable_to_get_track_info
 * toast; the track info fields and dialog 2 stay untouched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162595TrackInfoErrorRunnable implements Runnable {
    final Audio162595 outer;

    Audio162595TrackInfoErrorRunnable(Audio162595 audio) {
        this.outer = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
