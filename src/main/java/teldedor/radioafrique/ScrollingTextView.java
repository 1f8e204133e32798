package teldedor.radioafrique;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *
 * A simple extension of {@link android.widget.TextView} that is suitable for usage with the marquee
 * scrolling feature that only activates when a TextView is focused.
 */
public class ScrollingTextView extends TextView {

  /**
   * Constructor that is called when inflating a TextView from XML. This is called
   * when a TextView is being instantiated from an XML file.
   *
   * @param context ScrollingTextView Context.
   * @param attrs ScrollingTextView Attribute set.
   */
  public ScrollingTextView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
  }

  /**
   * @param context ScrollingTextView Context.
   * @param attrs ScrollingTextView Attribute set.
   * @param defStyle Style to apply.
   */
  public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
  }

  /**
   * @param context ScrollingTextView Context.
   */
  public ScrollingTextView(final Context context) {
      super(context);
  }

  /**
   * Always reporting focus lets the marquee run without the view actually holding focus.
   */
  @Override
  public boolean isFocused() {
      return true;
  }

  @Override
  protected void onFocusChanged(final boolean focused,
                                final int direction,
                                final Rect previouslyFocusedRect) {
    // Focus loss never reaches TextView, so the marquee keeps scrolling; only gaining focus is
    // passed on.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(final boolean focused) {
    // Losing window focus is swallowed for the same reason, so the marquee does not stop.
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }
}
