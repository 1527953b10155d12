/*
 * Runnable that closes dialog 3 on one activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162616TrackInfoErrorRunnable implements Runnable {
    final Audio162616 outer;

    Audio162616TrackInfoErrorRunnable(Audio162616 screen) {
        outer = screen;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
