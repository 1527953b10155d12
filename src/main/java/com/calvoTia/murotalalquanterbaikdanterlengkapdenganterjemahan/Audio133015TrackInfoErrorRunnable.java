/*
 * Reports a failed track info lookup to an Audio133015 activity with a long
 * unable_to_get_track_info toast. It holds no item, so no pending request or info field is
 * touched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133015TrackInfoErrorRunnable implements Runnable {
    final Audio133015 activity;

    Audio133015TrackInfoErrorRunnable(Audio133015 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
