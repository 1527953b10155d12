/*
 * Closes managed dialog 3 and shows a long toast. trackInfoTask, trackInfoItem and the track
 * fields stay unchanged.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163059TrackInfoErrorRunnable
    implements Runnable {

    final Audio163059            owner;

    Audio163059TrackInfoErrorRunnable(Audio163059 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
