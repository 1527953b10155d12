package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162582TrackInfoErrorRunnable implements Runnable {

    final Audio162582 activity;

    Audio162582TrackInfoErrorRunnable(Audio162582 audio162582) {
        activity = audio162582;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
