package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163047TrackInfoErrorRunnable
  implements Runnable
{
  final Audio163047 audioManager;

  Audio163047TrackInfoErrorRunnable(Audio163047 audio)
  {
    audioManager = audio;
  }

  @Override
  public final void run()
  {
    audioManager.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(audioManager, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
