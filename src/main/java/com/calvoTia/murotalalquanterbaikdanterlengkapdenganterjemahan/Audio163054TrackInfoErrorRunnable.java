/*
 * Runnable that closes dialog 3 on its activity and shows a long toast saying that track
 * information could not be obtained.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163054TrackInfoErrorRunnable implements Runnable {
    final Audio163054 activity;

    Audio163054TrackInfoErrorRunnable(Audio163054 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
