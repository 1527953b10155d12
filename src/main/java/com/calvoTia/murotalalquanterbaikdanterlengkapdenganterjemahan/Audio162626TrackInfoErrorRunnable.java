/*
 * Closes the progress dialog (3) on an Audio162626 screen, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162626TrackInfoErrorRunnable implements Runnable {

    private final Audio162626 owner;

    Audio162626TrackInfoErrorRunnable(Audio162626 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
