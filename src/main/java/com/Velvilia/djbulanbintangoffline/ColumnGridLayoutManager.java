/*
 * Picks a grid column count from the RecyclerView's width so that each column comes close to a
 * preferred width. On attach it calculates at once; if the view has no width yet, it adds a
 * one-shot global layout listener that recalculates after layout. Every setSpanCount call is
 * copied into the spanCount field, which the next calculation takes as its minimum, so the count
 * can grow but not drop below it.
 */
package com.Velvilia.djbulanbintangoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adjusts spanCount to keep column width at
 * around the preferred column width.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Removes itself before recalculating, so it runs on one layout pass only.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN); older releases only
            // have the removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // force GridLayoutManager to recalculate the span count
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it starts out, and is
     * reset on detach, empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int minimumSpanCount) {
        final int spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        // With no attached view, or with adaptive columns off, the minimum is returned unchanged.
        if (recyclerView == null) {
            spanCount = minimumSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            spanCount = minimumSpanCount;
        } else {
            int calculatedSpanCount;
            Context context = recyclerView.getContext();
            if (UiModeHelper.usesAdaptiveColumns(context)) {
                int maxAdditionalSpans = 9,
                        recyclerViewWidth = recyclerView.getWidth(),
                        preferredColumnWidth = UiModeHelper.getPreferredGridWidth(context),
                        minColumnDifference = Integer.MAX_VALUE,
                        thisColumnDifference = Integer.MAX_VALUE,
                        lastColumnDifference = Integer.MAX_VALUE,
                        thisColumnWidth;
                int newSpanCount = minimumSpanCount;
                calculatedSpanCount = newSpanCount;
                // Tries up to 9 counts from the minimum and keeps the one whose column width is
                // nearest the preferred width. Example: width 1080, preferred 300, minimum 2 gives
                // column widths 540, 360, 270, 216 and differences 240, 60, 30, 84, so 4 is kept.
                for (int i = 0; i < maxAdditionalSpans && calculatedSpanCount < minimumSpanCount + maxAdditionalSpans; i++) {
                    calculatedSpanCount = minimumSpanCount + i;
                    thisColumnWidth = recyclerViewWidth / calculatedSpanCount;
                    thisColumnDifference = Math.abs(thisColumnWidth - preferredColumnWidth);
                    if (thisColumnDifference < minColumnDifference) {
                        minColumnDifference = thisColumnDifference;
                        newSpanCount = calculatedSpanCount;
                    } else if (thisColumnDifference > lastColumnDifference) {
                        // difference is growing again: end the search
                        calculatedSpanCount += maxAdditionalSpans;
                    }
                    lastColumnDifference = thisColumnDifference;
                }
                spanCount = newSpanCount;
            } else {
                spanCount = minimumSpanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Set before calculating so calculateSpanCount can read the view's width.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the field equal to the count last set, which is the minimum for the next
        // calculation.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
