package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162563TrackInfoErrorRunnable
        implements Runnable {

				Audio162563TrackInfoErrorRunnable(Audio162563 screen) {
                	audio = screen;
            	}

            		@Override
            		public final void run() {
            		    // Dialog 3 is removed here too, as in Audio162563TrackInfoListener and Audio162563ShowTrackInfoRunnable,
            		    // before the toast is shown.
            		    audio.removeDialog(3);
            		    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            		}

            		final Audio162563 audio;
}
