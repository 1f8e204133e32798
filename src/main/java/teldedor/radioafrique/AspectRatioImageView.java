/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio. onMeasure takes the
 * space left after padding, optionally caps it by a fraction of a chosen ancestor's size, then
 * turns width and height, only height, or only width into EXACTLY specs for ImageView's own
 * measuring. With the flags off, no drawable, or no usable intrinsic size, the incoming specs pass
 * through unchanged.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} subclass which maintains a desired aspect ratio.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the integer at attribute index 0 sets ratioFromWidth and bit 2 sets
     * ratioFromHeight; with both set the image is fitted inside both limits, with one set only the
     * other dimension is derived.
     */
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    /**
     * Id of the ancestor that caps the size, or -1 when the attribute is absent, which turns the
     * cap off; the ratios default to 1, and with both at 1 the ancestor is never looked up.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray aterms = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        ratioFromWidth = (aterms.getInt(0, 0) & 1) == 1;
        ratioFromHeight = (aterms.getInt(0, 0) & 2) == 2;
        parentId = aterms.getResourceId(2, -1);
        widthRatio = aterms.getFloat(3, 1);
        heightRatio = aterms.getFloat(1, 1);
        aterms.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingHoriz = getPaddingLeft() + getPaddingRight();
        int paddingVert = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding, whatever the spec mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = this.getParent();

            // limit the available size by the size of the ancestor with the given id
            while (parent != null) {
                if (((View) parent).getId() == parentId) {
                    ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();

                    if (params != null) {
                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the measured width is used instead. Example: width 400,
                        // widthRatio 0.5, padding 20 gives 180, which replaces a maxWidth of 300.
                        double parentWidth = params.width > 0 ? params.width : ((View) parent).getMeasuredWidth();
                        parentWidth = parentWidth * widthRatio - paddingHoriz;
                        double parentHeight = params.height > 0 ? params.height : ((View) parent).getMeasuredHeight();
                        parentHeight = parentHeight * heightRatio - paddingVert;
                        // The cap only ever shrinks a limit, and a non-positive result is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    // Only the nearest ancestor with the id counts; if none matches, the limits
                    // stay as they were.
                    break;
                }
                parent = parent.getParent();
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if ((ratioFromWidth) && (ratioFromHeight)) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                if ((dWidth > 0) && (dHeight > 0)) {
                    // These locals hide the fields of the same name. The smaller scale fits both
                    // limits: maxWidth 300, maxHeight 200 and a 100x50 drawable give 3 and 4, so
                    // the view is 300x150 plus padding, rounded by the 0.5 before the int cast.
                    double widthRatio = Math.abs(maxWidth / dWidth);
                    double heightRatio = Math.abs(maxHeight / dHeight);
                    double innerRatio = Math.min(widthRatio, heightRatio);
                    int viewWidth = ((int) ((dWidth * innerRatio) + 0.5)) + paddingHoriz;
                    int viewHeight = ((int) ((dHeight * innerRatio) + 0.5)) + paddingVert;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromWidth) {
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    double dHeight = d.getIntrinsicHeight();
                    // Height follows the width limit: maxWidth 300 and a 100x50 drawable give 150
                    // plus vertical padding, and the width spec passes on unchanged.
                    dHeight = maxWidth * dHeight / dWidth;
                    int viewHeight = ((int) (dHeight + 0.5)) + paddingVert;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromHeight) {
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    double dWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: maxHeight 200 and a 100x50 drawable give a width
                    // of 400 plus horizontal padding.
                    dWidth = maxHeight * dWidth / dHeight;
                    int viewWidth = ((int) (dWidth + 0.5)) + paddingHoriz;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
