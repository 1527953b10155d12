/*
 * Runs when a track-info lookup fails; unlike the success paths, it leaves trackInfoTask,
 * pendingTrackItem and the info fields untouched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure.
 */
final class Audio162559TrackInfoErrorRunnable implements Runnable {
    final Audio162559 activity;

    Audio162559TrackInfoErrorRunnable(Audio162559 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
