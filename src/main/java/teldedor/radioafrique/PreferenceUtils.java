/*
 * Gives the settings fragment a static setup hook; the class itself cannot be instantiated.
 */
package teldedor.radioafrique;

import android.support.v7.preference.PreferenceFragmentCompat;

final class PreferenceUtils {

  private PreferenceUtils() {
  }

  /** The settings need no setup beyond their XML; the hook stays for the fragment's call. */
  static void initialize(PreferenceFragmentCompat fragment) {
  }
}
