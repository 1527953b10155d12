/*
 * Runnable that removes dialog 3 on the Audio133001 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio133001ErrorRunnable implements Runnable {
		
		final Audio133001 audio;
		
		Audio133001ErrorRunnable(Audio133001 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
