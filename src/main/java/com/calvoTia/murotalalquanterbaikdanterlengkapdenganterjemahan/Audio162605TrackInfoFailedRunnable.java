package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; the info fields and showingTrackInfo stay unchanged.
 */
final class Audio162605TrackInfoFailedRunnable implements Runnable {
    final Audio162605 activity;

    Audio162605TrackInfoFailedRunnable(Audio162605 screen) {
        this.activity = screen;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
