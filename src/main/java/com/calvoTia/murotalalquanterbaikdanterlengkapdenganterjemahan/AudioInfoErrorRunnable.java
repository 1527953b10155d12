/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. Both calls act on
 * the Audio162568 held here, so whatever runs this must be on the main thread.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class AudioInfoErrorRunnable implements Runnable {
    final Audio162568 audio;

    AudioInfoErrorRunnable(Audio162568 _audio162568) {
        audio = _audio162568;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
            audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
