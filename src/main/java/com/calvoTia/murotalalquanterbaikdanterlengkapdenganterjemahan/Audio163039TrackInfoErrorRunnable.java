/*
 * Runnable that removes dialog 3 from the Audio163039 activity and then shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163039TrackInfoErrorRunnable implements Runnable {
    final Audio163039 outer;

    Audio163039TrackInfoErrorRunnable(Audio163039 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
