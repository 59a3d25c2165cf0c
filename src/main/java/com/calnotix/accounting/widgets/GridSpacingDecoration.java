/*
 * Sets pixel offsets around RecyclerView items, picking the rule from the layout manager type.
 * getItemOffsets finds the item's adapter position and, when hasHeader is set, skips a leading
 * header and shifts later positions down by one. Grid and staggered layouts then go through
 * setGridOffsets, which splits the horizontal spacing across columns. Plain linear lists get full
 * side spacing plus vertical gaps.
 */
package com.calnotix.accounting.widgets;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Horizontal gap shared between grid columns, or the full left and right inset of each list
     * item.
     */
    private int spacing = 0;
    private int verticalSpacing = 0;

    /**
     * When true, the outer left and right edges of a grid also get spacing. In a list it adds a
     * top gap on the first item and a bottom gap on every item.
     */
    private boolean includeEdge = false;/*left和right上下是否包含padding。*/
    private boolean includeTopEdge;
    private boolean hasHeader;

    public GridSpacingDecoration(int itemSpacing,int itemVerticalSpacing,boolean includeEdge) {
        this.spacing = itemSpacing;
        this.verticalSpacing = itemVerticalSpacing;
        this.includeEdge = includeEdge;
    }

    /**
     * Left and right are sized so that every column is the same width and each gap between columns
     * adds up to spacing. With spacing 30, 3 spans and includeEdge true, columns 0, 1 and 2 get
     * left 30, 20, 10 and right 10, 20, 30. Without the edge they get left 0, 10, 20 and right 20,
     * 10, 0.
     */
    private void setGridOffsets(Rect outRect, int currentChildViewAdapterPosition, int column, int spanGridCount) {
        if (currentChildViewAdapterPosition >= 0) {
            if(includeEdge) {
                outRect.left = spacing - column * spacing / spanGridCount;
                outRect.right = (column + 1) * spacing / spanGridCount;
            } else {
                outRect.left = column * spacing / spanGridCount;
                outRect.right = spacing * (spanGridCount - 1 - column) / spanGridCount;
            }

            // Only rows after the first get a top gap unless includeTopEdge is set; with 3 spans,
            // positions 0 to 2 stay flush and position 3 onward gets verticalSpacing.
            if (includeTopEdge || currentChildViewAdapterPosition >= spanGridCount) {
                outRect.top = verticalSpacing;    // item top
            }
        } else {
            // A negative position, such as NO_POSITION for a view that is not bound to the
            // adapter, gets no offsets.
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call clears outRect to zero, so any side not assigned below stays 0.
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // item position

        if(hasHeader){
            // The header item at position 0 spans flush with no side or top offset. Later
            // positions drop by one so column math starts at the first real item.
            if(position == 0){
                outRect.left = 0;
                outRect.right = 0;
                outRect.top = 0;
                return;
            }else{
                if(position > 0){
                    position = position - 1;
                }
            }
        }

        // GridLayoutManager extends LinearLayoutManager, so it must be tested before the linear
        // branch or grids would get list spacing.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int column = position % spanCount; // item column
            setGridOffsets(outRect, position, column, spanCount);
        } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            int spanCount = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getSpanCount();
            // In a staggered grid the column comes from the span the item was placed in, not from
            // position % spanCount, because items can fill spans out of order.
            int column = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            setGridOffsets(outRect,position,column,spanCount);
        }
        else if(parent.getLayoutManager() instanceof LinearLayoutManager) {
            outRect.left = spacing;
            outRect.right = spacing;
            if(includeEdge) {
                if(position == 0){
                    outRect.top = verticalSpacing;
                }

                outRect.bottom = verticalSpacing;
            } else {
                // Without the edge option, only the gaps between items get vertical spacing.
                if(position > 0){
                    outRect.top = verticalSpacing;
                }
            }
        }
    }
}
