/*
 * Runnable that closes dialog 3 on the Audio163067 owner and then shows a long toast with the
 * unable_to_get_track_info text. The owner itself serves as the toast's context.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163067TrackInfoErrorRunnable implements Runnable {
    
    final Audio163067 audio;
    
    Audio163067TrackInfoErrorRunnable(Audio163067 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
            audio, 
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG
        ).show();
    }

}
