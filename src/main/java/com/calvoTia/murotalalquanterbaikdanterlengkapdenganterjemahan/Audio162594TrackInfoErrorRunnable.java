/*
 * Removes dialog 3 from the Audio162594 activity, then shows the unable_to_get_track_info toast
 * with Toast.LENGTH_LONG; no track fields or dialog 2 are touched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162594TrackInfoErrorRunnable implements Runnable {

    final Audio162594 audio;

    Audio162594TrackInfoErrorRunnable(Audio162594 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
