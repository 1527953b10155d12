/*
 * Runnable that ends a failed track-info lookup for Audio163062: it discards progress dialog 3,
 * then shows the unable_to_get_track_info message as a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163062TrackInfoErrorRunnable implements Runnable {
    final Audio163062 outer;

    Audio163062TrackInfoErrorRunnable(Audio163062 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Removes dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
