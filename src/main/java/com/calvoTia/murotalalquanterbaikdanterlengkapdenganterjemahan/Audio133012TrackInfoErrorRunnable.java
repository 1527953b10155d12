/*
 * Failure path for a track info lookup: removes dialog 3 and shows a long toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133012TrackInfoErrorRunnable implements Runnable {
    final Audio133012 audio;
    
    Audio133012TrackInfoErrorRunnable(final Audio133012 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Unlike the fallback, this leaves trackInfoLoader and pendingInfoItem set.
        this.audio.removeDialog(3);
        // This removes dialog 3 and shows the failure message.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
