/*
 * Failure path for a track-info request in Audio163072. Dialog 3 is removed and a long toast is
 * shown, and no track-info field is changed.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163072TrackInfoErrorRunnable implements Runnable {
    final Audio163072 audio;
    
    Audio163072TrackInfoErrorRunnable(final Audio163072 audio) {
        this.audio = audio;
    } //end Constructor
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    } //end run
    
} //end Audio163072TrackInfoErrorRunnable
