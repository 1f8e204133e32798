/*
 * Closes dialog 3 and shows a long toast, duration 1 being Toast.LENGTH_LONG, saying track info
 * could not be fetched.
 */
package teldedor.radioafrique;

import android.widget.Toast;

final class Audio181143$19 implements Runnable {
    final Audio181143 outer;

    Audio181143$19(Audio181143 audio181143) {
        outer = audio181143;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
