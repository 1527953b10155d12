/*
 * Closes dialog 3 on an Audio162627 screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162627TrackInfoErrorRunnable implements Runnable {
   final Audio162627 activity;

   Audio162627TrackInfoErrorRunnable(Audio162627 activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
