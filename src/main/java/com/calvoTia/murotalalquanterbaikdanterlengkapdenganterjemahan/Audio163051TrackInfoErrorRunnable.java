/*
 * Posted when track info cannot be had on an Audio163051 screen: it closes dialog 3 and shows a
 * long unable_to_get_track_info toast.
 */
package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163051TrackInfoErrorRunnable
  implements Runnable
{
  
  final Audio163051 audio;

  Audio163051TrackInfoErrorRunnable(final Audio163051 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
	  audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
