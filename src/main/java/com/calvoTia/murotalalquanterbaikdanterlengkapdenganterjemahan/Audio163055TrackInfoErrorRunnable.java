/*
 * Handles a failed lookup. It changes none of the activity's track fields and opens no dialog of
 * its own.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163055TrackInfoErrorRunnable
  implements Runnable
{
  final Audio163055 audio;

  Audio163055TrackInfoErrorRunnable(Audio163055 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the failure toast is shown.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
