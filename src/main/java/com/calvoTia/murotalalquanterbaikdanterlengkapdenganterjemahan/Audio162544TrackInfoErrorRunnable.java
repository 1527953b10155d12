/*
 * Ends a failed track info lookup on an Audio162544 activity. Dialog id 3 is discarded, then a
 * long unable_to_get_track_info toast is shown.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162544TrackInfoErrorRunnable implements Runnable {
    final Audio162544 audio;

Audio162544TrackInfoErrorRunnable (Audio162544 audio) {
        this.audio = audio;
    }

    @Override
    public final void run () {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
