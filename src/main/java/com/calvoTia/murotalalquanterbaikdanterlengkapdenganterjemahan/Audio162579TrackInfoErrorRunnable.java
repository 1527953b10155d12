/*
 * Ends a failed track-info request on Audio162579 by removing dialog 3 and showing a long toast
 * with the unable_to_get_track_info string.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162579TrackInfoErrorRunnable implements Runnable {
    final Audio162579 audio;

    Audio162579TrackInfoErrorRunnable(Audio162579 audio2) {
        this.audio = audio2;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
