/*
 * Resolves theme attributes. A wrapper applies a style to a context, and the readers return a
 * colour or a resource id, with 0 meaning "not set". Callers wrap first with getThemedContext,
 * then pass the wrapped context to getTextColor or getSecondaryTextColor.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours from the theme; the screens read their toolbar theme's text colours with these. */
final class ThemeUtils {

  private ThemeUtils() {
  }

  /** The resource an attribute of the theme points at, or 0. */
  static int resolveThemeAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs set to true, a chain of references is followed; resourceId stays 0 when the
    // final value is a literal rather than a resource.
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  static Context getThemedContext(Context context, int styleRes) {
    return new ContextThemeWrapper(context, styleRes);
  }

  static int getTextColor(Context themed) {
    return resolveColor(themed, android.R.attr.textColorPrimary);
  }

  /** The theme's secondary text colour, or the fallback when it has none. */
  static int getSecondaryTextColor(Context themed, int fallback) {
    int color = resolveColor(themed, android.R.attr.textColorSecondary);
    // Because 0 also means "unset", a theme colour of fully transparent black yields the fallback
    // too.
    return color == 0 ? fallback : color;
  }

  /** A colour attribute of the theme, or 0 when it is not set. */
  static int resolveColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }
}
