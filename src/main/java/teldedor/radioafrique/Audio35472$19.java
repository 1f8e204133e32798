/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package teldedor.radioafrique;

import android.widget.Toast;

final class Audio35472$19 implements Runnable {
    final Audio35472 activity;

    Audio35472$19(Audio35472 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
