package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a toast that track info could not be fetched.
 */
final class Audio163054TrackInfoErrorRunnable implements Runnable {
    final Audio163054 activity;

    Audio163054TrackInfoErrorRunnable(Audio163054 audio163054) {
        this.activity = audio163054;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
