/*
 * Posted after a failed track info request for an Audio163044 activity: removes dialog 3 and shows
 * a long toast, touching no other state.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163044TrackInfoErrorRunnable
  implements Runnable {
  final Audio163044 activity;
  
  Audio163044TrackInfoErrorRunnable(final Audio163044 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
  	activity.removeDialog(3);
  	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
