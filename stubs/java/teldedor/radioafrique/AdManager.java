/*
 * Static, uninstantiable hooks; showInterstitial runs next synchronously, on the caller's thread.
 */
package teldedor.radioafrique;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads. The
 * interstitial step runs the given Runnable at once, because that Runnable opens the next screen.
 */
final class AdManager {

  private AdManager() {
  }

  static void loadContentAd(Activity activity, LinearLayout adLayout) {
  }

  static void onActivityRestart() {
  }

  static void showInterstitial(Activity activity, Runnable next) {
    next.run();
  }

  static void onActivityStopped(Activity activity) {
  }
}
