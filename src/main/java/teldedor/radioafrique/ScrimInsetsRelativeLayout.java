/*
 * A RelativeLayout that paints the scrim drawable over the system-window insets at its edges.
 * fitSystemWindows stores the insets and enables drawing; draw then overlays four edge strips on
 * the children.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout  extends RelativeLayout {

  private Drawable scrimDrawable;
  private Rect insets;
  private Rect scrimBounds = new Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(context, attrs, defStyle);
  }

  private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Index 0 of the shared styleable holds the scrim drawable; drawing stays disabled until
    // fitSystemWindows runs.
    final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (attributes == null)
      return;
    scrimDrawable = attributes.getDrawable(0);
    attributes.recycle();
    setWillNotDraw(true);
  }

  @Override public void draw(Canvas canvas) {
    // super.draw goes first so the strips cover the children; the save and restoreToCount pair
    // undoes the scroll translation afterwards.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      final int sc = canvas.save();
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);
      canvas.restoreToCount(sc);
    }
  }

  @Override protected boolean fitSystemWindows(Rect insets) {
    // Keeps its own copy of the insets and consumes them by returning true; drawing is enabled
    // only if a scrim drawable was set.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Set as the drawable's callback while attached so its invalidations redraw this view; cleared
    // on detach.
    if (scrimDrawable != null)
      scrimDrawable.setCallback(this);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null)
      scrimDrawable.setCallback(null);
  }

  public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
    insetsCallback = onInsetsCallback;
  }

  public interface OnInsetsCallback {

  }
}
