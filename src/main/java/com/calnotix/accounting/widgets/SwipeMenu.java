/*
 * One list row that slides sideways. Children other than R.id.content are laid out past the right
 * edge, and scrollX reveals them. Touches go through onInterceptTouchEvent, which decides whether
 * the row takes the gesture, and then onTouchEvent, which drags scrollX and settles on open or
 * closed when the finger lifts. Settling is animated by the Scroller through computeScroll. The
 * static openMenu is shared by every instance, so opening or touching one row closes the row
 * opened before.
 */
package com.calnotix.accounting.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.calnotix.accounting.R;

/**
 * 侧滑菜单行：子视图 R.id.content 铺满整行，其余子视图（如删除按钮）依次排在它右边，左滑时露出。
 * Only one row is open at a time: touching another row closes the open one.
 */
public class SwipeMenu extends FrameLayout {
    /**
     * The currently open row across all instances, or null. Only RIGHTOPEN sets it, and clearOpen
     * or detaching resets it.
     */
    private static SwipeMenu openMenu;

    private final Scroller scroller;
    private final int touchSlop;
    private boolean canLeftSwipe = true;
    private boolean dragging;
    /**
     * Where the gesture began and the last x a drag was applied at.
     */
    private float downX, downY, lastX;

    public SwipeMenu(Context context) {
        this(context, null);
    }

    public SwipeMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Whether swiping left may reveal the menu. Turning it off closes an open row at once.
     */
    public void setCanLeftSwipe(boolean canLeftSwipe) {
        this.canLeftSwipe = canLeftSwipe;
        // Snaps shut without animation, and only when the row is open.
        if (!canLeftSwipe && getScrollX() != 0) {
            scroller.abortAnimation();
            scrollTo(0, 0);
            clearOpen();
        }
    }

    /**
     * RIGHTOPEN reveals the menu on the right; any other state closes the row (it has no left
     * menu).
     */
    public void handlerSwipeMenu(SwipeState state) {
        if (state == SwipeState.RIGHTOPEN) {
            // Closes any other open row first, keeping at most one open.
            if (openMenu != null && openMenu != this) {
                openMenu.handlerSwipeMenu(SwipeState.CLOSE);
            }
            openMenu = this;
            // Open means scrolled by the full menu width.
            smoothScrollTo(getMenuWidth());
        } else {
            clearOpen();
            smoothScrollTo(0);
        }
    }

    private void clearOpen() {
        if (openMenu == this) {
            openMenu = null;
        }
    }

    /**
     * For example, a delete button 80 px wide plus one 60 px wide give a menu width of 140.
     */
    private int getMenuWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() != R.id.content && child.getVisibility() != GONE) {
                width += child.getMeasuredWidth();
            }
        }
        return width;
    }

    private void smoothScrollTo(int x) {
        scroller.abortAnimation();
        // Animates from wherever the row is now to x over 250 ms, so it also works mid-drag.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
        postInvalidateOnAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Menu children start at the row's right edge, x = width, and follow each other left to
        // right.
        int x = width;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child.getId() == R.id.content) {
                child.layout(0, 0, width, height);
            } else {
                child.layout(x, 0, x + child.getMeasuredWidth(), height);
                x += child.getMeasuredWidth();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A new touch on any row closes the row opened elsewhere.
                if (openMenu != null && openMenu != this) {
                    openMenu.handlerSwipeMenu(SwipeState.CLOSE);
                }
                // A touch on the content of an open row only closes it.
                return getScrollX() > 0 && ev.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A drag starts only when the move is past touch slop and more horizontal than
                // vertical, so vertical list scrolling still reaches the parent.
                if (canLeftSwipe && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    startDrag(ev.getX());
                    return true;
                }
                break;
        }
        return false;
    }

    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        scroller.abortAnimation();
        if (getParent() != null) {
            // Stops the parent list from stealing the rest of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // This covers gestures that came straight here, when no child took DOWN and
                // interception was skipped.
                if (!dragging && canLeftSwipe && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                if (dragging) {
                    // Moving the finger left raises scrollX. It is clamped between closed (0) and
                    // fully open.
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // For example, with a menu of 140, letting go at scrollX 80 (more than 70) opens
                // the row. A tap without a drag always closes it.
                boolean open = dragging && getScrollX() > getMenuWidth() / 2;
                dragging = false;
                handlerSwipeMenu(open ? SwipeState.RIGHTOPEN : SwipeState.CLOSE);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Each animation frame scrolls to the Scroller's current x and asks for another frame
        // until it finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row comes back closed.
        scroller.abortAnimation();
        scrollTo(0, 0);
        // Drops the shared open reference so a detached row is not closed later through openMenu.
        clearOpen();
        super.onDetachedFromWindow();
    }
}
