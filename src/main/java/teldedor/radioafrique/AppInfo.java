/*
 * Static helpers that read the app's label and map screen classes to and from their index in
 * R.array.activity_000_classes.
 */
package teldedor.radioafrique;

import android.content.Context;

/** The app's name, and the screens by their place in R.array.activity_000_classes. */
final class AppInfo {

  private AppInfo() {
  }

  /** The string resource of the app's label. */
  static int getAppId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  static String getAppName(Context context, int appId) {
    // labelRes is 0 when the label is not a resource, so the label is then loaded through the
    // package manager instead.
    return appId != 0 ? context.getString(appId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /** The index of a screen's class in the app's screen list, or -1. */
  static int getActivityId(Context context, String className) {
    return java.util.Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
  }

  /** The screen's class name without its package, or "" for -1. */
  static String getActivityName(Context context, int id) {
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    // Example: an entry "a.b.Main" gives "Main". An entry with no dot is returned whole, because
    // lastIndexOf gives -1 and the substring then starts at 0.
    return id < 0 || id >= classes.length ? "" : classes[id].substring(classes[id].lastIndexOf('.') + 1);
  }
}
