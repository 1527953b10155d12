/*
 * Error path for Audio163075's track-info lookup. Dialog 3 is removed and a long toast is shown,
 * leaving infoTask, pendingItem and the fields as they are.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163075TrackInfoErrorRunnable
implements Runnable {
    final Audio163075 outer;

    Audio163075TrackInfoErrorRunnable(Audio163075 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
