package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163059TrackInfoErrorRunnable
    implements Runnable {

    final Audio163059            owner;

    Audio163059TrackInfoErrorRunnable(Audio163059 audio163059) {
        super();
        owner = audio163059;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
