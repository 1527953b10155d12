/*
 * Error path for a track-info request: dialog 3 is closed and a long toast is shown, while the
 * trackInfo fields, trackInfoTask and pendingTrackInfoItem stay as they were.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163082TrackInfoErrorRunnable implements Runnable {
    final Audio163082 activity;

    Audio163082TrackInfoErrorRunnable(Audio163082 audio163082) {
        this.activity = audio163082;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Removes dialog 3.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
