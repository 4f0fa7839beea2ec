/*
 * Adjusts a GridLayoutManager's span count to the width of the RecyclerView it is attached to.
 * When attached, it keeps a weak reference to the view and recomputes the count at once. If the
 * view has no width yet, it defers the work to a one-shot global-layout listener that repeats the
 * computation after layout. The columnCount field mirrors every span count set through
 * setSpanCount, so each recomputation starts from the last applied count.
 */
package com.bravorio.lagufirmanoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Last span count passed to setSpanCount, used as the starting count for each recomputation.
     */
    protected int columnCount;
    /**
     * Cleared on detach, so computeSpanCount leaves the count unchanged while no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Picks the span count, from the given count up to eight more, whose column width comes
     * closest to the display width divided by the given count.
     */
    protected final int computeSpanCount(int columnCount) {
        int result = columnCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        // A view not yet laid out has width 0; the listener recomputes after layout, and this call
        // returns the given count meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            // On non-tablets the given count is returned unchanged.
            if (DisplayUtils.isTablet(context)) {
                int applicationWidth = recyclerView.getWidth();
                int appTileWidth = DisplayUtils.getScreenWidth(context) / columnCount;
                int minimumDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;
                // Example: screen 1200, count 3 gives a target of 400; for view width 1600, i=0
                // gives 533 (diff 133), i=1 gives 400 (diff 0, result 4), i=2 gives 320 (diff 80),
                // which is rising, so the loop stops.
                for (int i = 0; i < 9; i++) {
                    int diff = applicationWidth / (columnCount + i) - appTileWidth;
                    diff = Math.abs(diff);
                    if (diff < minimumDiff) {
                        minimumDiff = diff;
                        result = columnCount + i;
                    } else if (diff > previousDiff) {
                        break;
                    }
                    previousDiff = diff;
                }
            }
        }
        return result;
    }


    /**
     * Runs once after the first layout that follows registration, then applies a span count
     * computed from the now-known width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the older removal method exists; removing first keeps later
            // layouts from recomputing again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The cast assumes the view's layout manager is still a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(
                computeSpanCount(columnCount)
            );
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(
            computeSpanCount(columnCount)
        );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }
}
