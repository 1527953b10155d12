/*
 * Runnable that removes dialog 3 from an Audio163040 activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163040TrackInfoErrorRunnable implements Runnable {
    final Audio163040 activity;

    Audio163040TrackInfoErrorRunnable(Audio163040 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
