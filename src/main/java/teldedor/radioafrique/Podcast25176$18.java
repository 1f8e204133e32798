package teldedor.radioafrique;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast, without
 * touching any track-info field.
 */
final class Podcast25176$18 implements Runnable {
    final Podcast25176 this$0;

    Podcast25176$18(Podcast25176 paramPodcast25176) {
        this.this$0 = paramPodcast25176;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
