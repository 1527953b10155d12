package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.widget.Toast;

final class Audio163082$19 implements Runnable {
    final Audio163082 this$0;

    Audio163082$19(Audio163082 audio163082) {
        this.this$0 = audio163082;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3. The flag 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
