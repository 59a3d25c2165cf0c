/*
 * Holds the container that reports the current page's scrolling view. It is asked afresh on every
 * isTop call, so switching pages only needs a new container.
 */
package com.calnotix.callkit.widgets;

import android.view.View;

/**
 * Tells ScrollableLayout whether the inner list of the current page is at its top.
 */
public class ScrollableHelper {
    private ScrollableContainer container;

    public void setScrollableContainer(ScrollableContainer container) {
        this.container = container;
    }

    /**
     * True when there is no inner list or it cannot scroll further up.
     */
    public boolean isTop() {
        View view = container == null ? null : container.getScrollableView();
        // canScrollVertically(-1) is false once the view is already at its top.
        return view == null || !view.canScrollVertically(-1);
    }

    public interface ScrollableContainer {
        View getScrollableView();
    }
}
