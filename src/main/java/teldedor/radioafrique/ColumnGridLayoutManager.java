/*
 * Picks a grid column count for a RecyclerView at runtime. On large screens it searches upward
 * from the requested count for the count whose column width is nearest the screen width divided by
 * that requested count; otherwise it keeps the requested count. The view is captured on attach and
 * released on detach. While the view's width is still zero, the calculation is deferred to a
 * one-shot global layout listener.
 */
package teldedor.radioafrique;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that picks the number of columns whose width comes
 * closest to a target column width derived from the screen width
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The span count last set with {@link #setSpanCount(int)}.
	 */
	protected int spanCount;
	/**
	 * Weak so the manager does not keep the RecyclerView alive; set to null on detach, which makes
	 * computeSpanCount return the default unchanged.
	 */
	protected WeakReference<RecyclerView> viewRef;

	public ColumnGridLayoutManager(Context ctx, int spanCount) {
		super(ctx, spanCount);
		viewRef = new WeakReference<>(null);
	}

	protected final int computeSpanCount(int defaultSpanCount) {
		//tries up to 9 span counts, starting with the default one
		int spanCountThreshold = 9;
		int heuristicSpanCount = defaultSpanCount;

		RecyclerView view = viewRef.get();
		if (view == null) {
			return heuristicSpanCount;
		}
		else if (view.getWidth() == 0) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(
				new SpanUpdateListener(view));
			return heuristicSpanCount;
		}

		Context ctx = view.getContext();
		if (DisplayUtils.isLargeScreen(ctx)) {
			int layoutSpaceX = view.getWidth();
			int targetColWidth = DisplayUtils.getScreenWidth(ctx) / defaultSpanCount;
			// Example: a 1600 px screen with default 4 gives a target of 400. In a 1500 px view, 4
			// columns give 375 (diff 25) and 5 give 300 (diff 100), so the loop stops and keeps 4.
			int diffSpace = Integer.MAX_VALUE, prevDiffSpace = diffSpace;
			for (int tmpSpanCount = defaultSpanCount;
				tmpSpanCount < defaultSpanCount + spanCountThreshold; tmpSpanCount++)
			{
				int diffWidth = Math.abs( layoutSpaceX / tmpSpanCount - targetColWidth );
				if (diffWidth < diffSpace) {
					diffSpace = diffWidth;
					heuristicSpanCount = tmpSpanCount;
				}
				//stop once the difference starts growing again
				else if (diffWidth > prevDiffSpace) break;
				prevDiffSpace = diffWidth;
			}
		}
		else {
			view.getWidth();
		}
		return heuristicSpanCount;
	}

	protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView targetView) {
			this.recyclerView = targetView;
		}

		@SuppressWarnings("deprecation")
		@Override @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final void onGlobalLayout() {
			ViewTreeObserver observer;
			View targetView = recyclerView;
			// Removed first so the recomputation runs once; before Jelly Bean only the older
			// removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				observer = targetView.getViewTreeObserver();
				observer.removeGlobalOnLayoutListener(this);
			}
			else {
				observer = targetView.getViewTreeObserver();
				observer.removeOnGlobalLayoutListener(this);
			}
			// Goes through super so spanCount keeps the requested value; this class's setSpanCount
			// would make later searches start from the computed count.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		viewRef = new WeakReference<>(view);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		viewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
