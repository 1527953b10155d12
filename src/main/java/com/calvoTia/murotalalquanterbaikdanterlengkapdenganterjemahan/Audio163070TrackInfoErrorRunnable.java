/*
 * Handles a failed track-info request for Audio163070 by removing dialog 3 and showing a long
 * toast. None of the activity's track-info fields are changed.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163070TrackInfoErrorRunnable
  implements Runnable
{
  final Audio163070 activity;

  Audio163070TrackInfoErrorRunnable(Audio163070 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
