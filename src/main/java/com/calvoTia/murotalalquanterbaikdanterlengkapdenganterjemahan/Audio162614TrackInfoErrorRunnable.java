/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162614TrackInfoErrorRunnable implements Runnable {
    final Audio162614 audio;

    Audio162614TrackInfoErrorRunnable(Audio162614 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
