package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163044$19
  implements Runnable {
  final Audio163044 this$0;
  
  Audio163044$19(final Audio163044 paramAudio163044) {
    this$0 = paramAudio163044;
  }
  
  @Override
  public final void run() {
  	// Only removes dialog 3 and shows a long toast. The track-info fields stay untouched.
  	this$0.removeDialog(3);
  	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
