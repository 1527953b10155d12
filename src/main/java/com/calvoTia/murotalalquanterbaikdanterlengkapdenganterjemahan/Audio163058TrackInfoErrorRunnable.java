/*
 * Closes managed dialog 3 and shows a long toast. The task, pending item and track fields stay as
 * they were.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163058TrackInfoErrorRunnable implements Runnable {
    final Audio163058 audio;

    Audio163058TrackInfoErrorRunnable(Audio163058 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
