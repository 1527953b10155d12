/*
 * Closes dialog 3, then tells the user through a long toast that track info could not be obtained.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163048TrackInfoFailedRunnable implements Runnable {
   final Audio163048 audio;

   Audio163048TrackInfoFailedRunnable(Audio163048 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // The activity serves as the toast's Context.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
