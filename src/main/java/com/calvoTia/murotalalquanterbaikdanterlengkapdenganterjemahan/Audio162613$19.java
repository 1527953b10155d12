package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio162613$19 implements Runnable {
  final Audio162613 this$0;

  Audio162613$19(Audio162613 paramAudio162613) {
    this$0 = paramAudio162613;
  }

  public final void run() { this.this$0.removeDialog(3);
    // The 1 selects Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
