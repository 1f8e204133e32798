package teldedor.radioafrique;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads.
 */
final class AdManager {

  private AdManager() {
  }

  static void onActivityStopped(Activity activity) {
  }
}
