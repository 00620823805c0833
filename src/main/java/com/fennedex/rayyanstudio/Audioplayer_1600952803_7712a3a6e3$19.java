package com.fennedex.rayyanstudio;

import android.widget.Toast;

final class Audioplayer_1600952803_7712a3a6e3$19 implements Runnable {
   final Audioplayer_1600952803_7712a3a6e3 outer;

   Audioplayer_1600952803_7712a3a6e3$19(Audioplayer_1600952803_7712a3a6e3 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      // The 1 is Toast.LENGTH_LONG.
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
