/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast, leaving the
 * activity's track fields and dialog 2 untouched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162582TrackInfoErrorRunnable implements Runnable {

    final Audio162582 activity;

    Audio162582TrackInfoErrorRunnable(Audio162582 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
