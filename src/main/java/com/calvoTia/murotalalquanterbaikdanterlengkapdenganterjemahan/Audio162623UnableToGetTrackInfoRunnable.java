/*
 * Closes the progress dialog (3) on an Audio162623 screen and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162623UnableToGetTrackInfoRunnable implements Runnable {
    final Audio162623 activity;

    Audio162623UnableToGetTrackInfoRunnable(Audio162623 activity) {
        super();
        this.activity = activity;
        return;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
