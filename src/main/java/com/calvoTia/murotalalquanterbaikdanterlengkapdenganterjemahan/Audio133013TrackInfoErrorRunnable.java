package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

/** A runnable that displays an error instead of the track info dialog. */
final class Audio133013TrackInfoErrorRunnable implements Runnable {
    final Audio133013 owner;

    Audio133013TrackInfoErrorRunnable(Audio133013 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed as on success, but a long toast replaces dialog 2.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
