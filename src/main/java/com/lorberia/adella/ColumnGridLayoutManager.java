/*
 * A GridLayoutManager that, on tablets, swaps the requested span count for a nearby one whose
 * column width best matches the screen width divided by that count. It holds the RecyclerView
 * weakly while attached and recomputes on attach; if the view has no width yet, a one-shot global
 * layout listener recomputes after layout. On other devices the requested count is kept.
 */
package com.lorberia.adella;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the last value given to setSpanCount, so each recompute starts from the previous
     * result rather than the constructor's count.
     */
    protected int spanCount;
    /**
     * Empty while detached, so computeSpanCount then returns the default and adds no listener.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    /**
     * Compute the number of spans required to fill the container view, by using a desired column size.
     *
     * @param defaultSpanCount the default span count
     * @return the best number of span count found, based on target column width.
     */
    protected final int computeSpanCount(int defaultSpanCount)
    {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) return defaultSpanCount;

        // A width of 0 means not laid out yet; the default is used until the listener recomputes.
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isTablet(context))
        {
            // How hard do we want to look ?
            int defaultSpanLookupLookahead = 9;

            int viewWidth = recyclerView.getWidth();

            // Example: default 3, screen 1200 px, view 2000 px gives a target of 400; spans 3, 4,
            // 5, 6 give widths 666, 500, 400, 333 with diffs 266, 100, 0, 67, so the loop stops at
            // 6 and returns 5.
            int targetThumbnailSize = DisplayUtils.getScreenWidth(context) / defaultSpanCount;

            int minDiff = Integer.MAX_VALUE;
            int minResult = defaultSpanCount;
            int prevDiff = Integer.MAX_VALUE;

            for (int i = 0; i < defaultSpanLookupLookahead; i++)
            {
                int span = defaultSpanCount + i;
                int spanSize = viewWidth / span;
                int diff = Math.abs(spanSize - targetThumbnailSize);

                // minDiff holds the smallest difference so far. The strict < keeps the smaller
                // span on ties.
                if (diff < minDiff)
                {
                    minDiff = diff;
                    minResult = span;
                }
                else if (diff > prevDiff)
                    break;

                prevDiff = diff;
            }

            return minResult;
        }
        else
        {
            return defaultSpanCount;
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        // Saved before computeSpanCount, which reads it.
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        /**
         * Creates a new instance of <code>SpanCountLayoutListener</code>.
         *
         * @param recyclerView The watched view.
         */
        public SpanCountLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removes itself first so it fires once; removeOnGlobalLayoutListener exists only from
            // Jelly Bean on.
            View observedView = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                observedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                observedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}
