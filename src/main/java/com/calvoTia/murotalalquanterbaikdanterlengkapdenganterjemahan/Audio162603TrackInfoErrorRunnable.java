/*
 * Failure path: removes dialog 3, then shows a long unable_to_get_track_info toast; infoTask,
 * pendingTrackItem and the track fields stay as they were.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162603TrackInfoErrorRunnable implements Runnable {
    final Audio162603 audio;

    Audio162603TrackInfoErrorRunnable(Audio162603 audio2) {
        audio = audio2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
