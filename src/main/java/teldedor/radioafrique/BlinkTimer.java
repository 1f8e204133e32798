/*
 * Drives a callback on the main looper. start posts the repeat runnable, and repeat runs the tick
 * and then posts itself again 500 ms later, so the chain keeps going until stop removes the
 * pending post.
 */
package teldedor.radioafrique;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the screens blink the elapsed
 * time with it while paused. Starting again restarts the ticks rather than adding a second run.
 */
public class BlinkTimer {

  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable repeat = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  public void start() {
    handler.removeCallbacks(repeat);
    // The first tick runs as soon as the main looper reaches it, not after a delay.
    handler.post(repeat);
  }

  public void stop() {
    handler.removeCallbacks(repeat);
  }
}
