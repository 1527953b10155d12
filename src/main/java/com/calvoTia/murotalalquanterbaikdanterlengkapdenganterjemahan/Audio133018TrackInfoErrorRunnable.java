/*
 * Ends a failed track info request on an Audio133018 activity. run discards dialog id 3, then
 * shows unable_to_get_track_info as a long toast, and no activity field is changed.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133018TrackInfoErrorRunnable implements Runnable {
    final Audio133018 activity;

    Audio133018TrackInfoErrorRunnable(Audio133018 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
