package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162585TrackInfoErrorRunnable implements Runnable {
    final Audio162585 activity;

    Audio162585TrackInfoErrorRunnable(final Audio162585 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
