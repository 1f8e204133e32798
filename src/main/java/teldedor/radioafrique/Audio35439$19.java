/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package teldedor.radioafrique;

import android.widget.Toast;

final class Audio35439$19 implements Runnable {
   final Audio35439 outer;

   Audio35439$19(Audio35439 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
