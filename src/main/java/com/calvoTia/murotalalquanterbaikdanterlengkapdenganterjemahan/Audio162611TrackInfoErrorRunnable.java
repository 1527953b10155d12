/*
 * Closes dialog 3 on the given Audio162611 activity, then shows a long toast with the
 * unable-to-get-track-info string. It must run on the UI thread, because it changes the activity's
 * dialogs and shows a toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/** Runnable that displays a track info error message. */
final class Audio162611TrackInfoErrorRunnable implements Runnable {
    Audio162611TrackInfoErrorRunnable(Audio162611 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast msg =
            Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        msg.show();
    }
    
    private final Audio162611 activity;
}
