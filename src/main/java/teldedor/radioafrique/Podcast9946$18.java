package teldedor.radioafrique;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * track-info fields unchanged.
 */
final class Podcast9946$18 implements Runnable {
    final Podcast9946 this$0;

    Podcast9946$18(Podcast9946 paramPodcast9946) {
        this.this$0 = paramPodcast9946;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
