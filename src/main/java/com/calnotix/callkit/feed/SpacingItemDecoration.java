/*
 * Adds spacing between RecyclerView items by filling in item offsets according to the layout
 * manager. Grid and staggered-grid layouts go through setGridOffsets, while linear lists get side
 * padding plus vertical gaps. The spacing values and the distribution mode come from the
 * constructor, and setIncludeHeader can later add top spacing to the first row.
 */
package com.calnotix.callkit.feed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private boolean skipFirstItem;//item列表里是否有Header
    private boolean includeHeader;//为true时首行也加上方间距
    /**
     * item之间的水平方向间距
     */
    private int horizontalSpacing = 0;
    /**
     * item之间的竖直方向间距
     */
    private int verticalSpacing = 0;
    /**
     * 是否对Grid各项的间距均匀分配
     */
    private boolean distributeEvenly = false;

    public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing, boolean distributeEvenly) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * spanCount must be above zero. With spacing 30 over 3 spans and
     * distributeEvenly, columns get left/right 30/10, 20/20, 10/30. Otherwise they get 0/20,
     * 10/10, 20/0. Either way each inner gap adds up to 30.
     */
    private void setGridOffsets(Rect outRect, int position, int column, int spanCount) {
        // A negative position, such as RecyclerView.NO_POSITION for a view being removed, gets all
        // four offsets cleared.
        if (position >= 0) {
            if (distributeEvenly) {
                outRect.left = horizontalSpacing - column * horizontalSpacing / spanCount;
                outRect.right = (column + 1) * horizontalSpacing / spanCount;
            } else {
                outRect.left = column * horizontalSpacing / spanCount;
                outRect.right = horizontalSpacing * (spanCount - 1 - column) / spanCount;
            }
            // Without includeHeader the first row, meaning positions below spanCount, gets no top
            // offset.
            if (includeHeader) {
                outRect.top = verticalSpacing;
            } else if (position >= spanCount) {
                outRect.top = verticalSpacing;
            }
        } else {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        // When skipFirstItem is set, position 0 gets no left, right or top offset and every later
        // position shifts down by one, so columns are counted from the second item.
        if (skipFirstItem) {
            if (position == 0) {
                outRect.left = 0;
                outRect.right = 0;
                outRect.top = 0;

                return;
            } else if (position > 0) {
                position -= 1;
            }
        }

        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // The column is the position modulo spanCount, so position 7 with 3 spans is column 1.
            int column = position % spanCount;
            setGridOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            int spanCount = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // Here the column comes from the span index that the staggered layout manager assigned
            // to this view.
            int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            setGridOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
            // With distributeEvenly, the first item gets both a top and a bottom offset and every
            // other item gets a bottom offset only, so both ends of the list have spacing.
            // Otherwise only items after the first get a top gap.
            if (distributeEvenly) {
                if (position == 0) outRect.top = verticalSpacing;
                outRect.bottom = verticalSpacing;
            } else if (position > 0) outRect.top = verticalSpacing;
        }
    }

    public void setIncludeHeader(boolean include) {
        this.includeHeader = include;
    }
}
