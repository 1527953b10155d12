/*
 * Reports a failed track info lookup by closing dialog 3 and then showing the
 * unable_to_get_track_info string as a long toast on the activity.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163047TrackInfoErrorRunnable
  implements Runnable
{
  final Audio163047 activity;

  Audio163047TrackInfoErrorRunnable(Audio163047 audio)
  {
    activity = audio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
