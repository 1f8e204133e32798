/*
 * Static, uninstantiable lifecycle and event-logging hooks.
 */
package teldedor.radioafrique;

import android.app.Activity;

/**
 * Stand-in for the analytics service, which is not part of this app: every call does nothing.
 */
final class Analytics {

  private Analytics() {
  }

  static void onActivityCreated(Activity activity) {
  }

  static void onActivityStarted(Activity activity, String title) {
  }

  static void onActivityStopped(Activity activity) {
  }

  static void logEvent(String category, String action, String label) {
  }
}
