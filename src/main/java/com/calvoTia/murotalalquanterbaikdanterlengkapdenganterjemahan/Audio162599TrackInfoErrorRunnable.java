/*
 * Failure path: removes dialog 3 and shows a long unable_to_get_track_info toast; no track info
 * field, task or pending item is cleared.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162599TrackInfoErrorRunnable implements Runnable {
    final Audio162599 activity;

    Audio162599TrackInfoErrorRunnable(final Audio162599 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
