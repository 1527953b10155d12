package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133012TrackInfoErrorRunnable implements Runnable {
    final Audio133012 audio;
    
    Audio133012TrackInfoErrorRunnable(final Audio133012 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // This removes dialog 3 and shows the failure message; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
