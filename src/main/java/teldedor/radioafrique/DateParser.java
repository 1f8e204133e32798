/*
 * Tries a fixed list of patterns in order and returns the first parse that succeeds, so the fuller
 * forms have to come before the looser ones.
 */
package teldedor.radioafrique;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the publication dates of feeds: RFC 822 as RSS gives them, or ISO 8601. */
final class DateParser {

  private static final String[] FORMATS = {
      "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
      "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

  private DateParser() {
  }

  /** Returns null when the text is no date in a known form. */
  static Date parse(String text) {
    if (text == null)
      return null;
    for (String format : FORMATS) {
      try {
        // A fresh formatter is made for each try, so no SimpleDateFormat is shared. parse also
        // accepts a matching prefix, which is why the bare "yyyy-MM-dd" form is placed last: it
        // would otherwise take a full ISO timestamp and drop its time.
        return new SimpleDateFormat(format, Locale.US).parse(text.trim());
      } catch (ParseException e) {
        // try the next form
      }
    }
    return null;
  }
}
