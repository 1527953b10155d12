/*
 * Reports a failed track-info lookup for Audio163071 by removing dialog 3 and showing the
 * unable_to_get_track_info string as a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163071TrackInfoErrorRunnable implements Runnable {
    final Audio163071 activity;

    Audio163071TrackInfoErrorRunnable(Audio163071 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
