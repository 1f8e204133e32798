/*
 * Formats durations and byte counts for display, and scales byte counts into int progress units.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for playback times and download sizes. */
final class TimeFormatter {

  private TimeFormatter() {
  }

  /** Milliseconds as "m:ss", or "h:mm:ss" from one hour. */
  static String format(int millis) {
    // Negative input counts as zero, and the millisecond remainder is dropped: 61500 gives 61
    // seconds, shown as "1:01".
    return formatSeconds(Math.max(millis, 0) / 1000);
  }

  static String formatSeconds(int seconds) {
    int s = Math.max(seconds, 0);
    if (s >= 3600)
      return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
  }

  /** Fills a format with two sizes, done and total. */
  static String formatProgress(Context context, long done, long total, String format) {
    return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
  }

  static String formatBytes(Context context, long done, String format) {
    return String.format(format, Formatter.formatFileSize(context, done));
  }

  /** Kilobytes, so that a progress bar's int values hold any file; progress and total scale alike. */
  static int toProgressUnits(long bytes) {
    // Shifting by 10 divides by 1024 and rounds down; for example, 5,000,000 bytes become 4882
    // units.
    return (int) (bytes >> 10);
  }
}
