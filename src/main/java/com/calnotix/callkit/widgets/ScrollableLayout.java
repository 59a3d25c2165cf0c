/*
 * Lays children out vertically and scrolls itself by up to maxY, the header's height with margins,
 * before or after the inner list scrolls. onMeasure sets maxY, and scrollTo clamps every scroll to
 * it. onInterceptTouchEvent decides when to take a vertical drag from the children. onTouchEvent
 * then drags and flings through the Scroller, which computeScroll advances on each frame, and the
 * helper tells both touch methods whether the inner list is at its top.
 */
package com.calnotix.callkit.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 个人主页的滚动容器：第一个子视图是头部，其后（如标签栏和 ViewPager）占满一屏。上滑先把头部滚走，
 * 之后才由内部列表滚动；下滑时内部列表回到顶部后头部才展开。The last child should be match_parent:
 * it gets the height left under the others once the header is gone. Padding stays at the top
 * (e.g. under an overlaid title bar).
 */
public class ScrollableLayout extends LinearLayout {
    private final ScrollableHelper helper = new ScrollableHelper();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private int maxY;
    private boolean dragging;
    private float downX, downY, lastY;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public ScrollableHelper getHelper() {
        return helper;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildAt(0);
        if (header != null) {
            // An UNSPECIFIED height gives the header its full natural height, however tall the
            // screen is.
            measureChildWithMargins(header, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            LayoutParams lp = (LayoutParams) header.getLayoutParams();
            maxY = header.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        // One screen plus the header, so the children below it fill the screen once it is gone.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
        if (getScrollY() > maxY) {
            scrollTo(0, maxY);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy, flings and onMeasure all pass through here: with maxY 300, scrolling from 280
        // by 50 stops at 300, and anything below 0 stops at 0.
        super.scrollTo(x, Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // A negative direction (toward the top) is possible while part of the header is hidden or
        // the inner list is not at its top; a positive one is possible until the header is fully
        // hidden.
        return direction < 0 ? getScrollY() > 0 || !helper.isTop() : getScrollY() < maxY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                // A new touch stops a running fling, so the content holds still under the finger.
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Only vertical moves past the touch slop are claimed, so horizontal swipes stay
                // with children such as the ViewPager.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
                    // Up while the header shows; down once the inner list is at its top.
                    if (dy < 0 ? getScrollY() < maxY : getScrollY() > 0 && helper.isTop()) {
                        startDrag(ev.getY());
                        // Returning true takes the rest of the gesture: the children get a cancel,
                        // and later events go to onTouchEvent.
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    private void startDrag(float y) {
        dragging = true;
        lastY = y;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // Reached when no child took the down; returning true keeps the gesture here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag(ev.getY());
                }
                if (dragging) {
                    // The scroll is lastY minus the new y, so a finger moving up by 20 px scrolls
                    // 20 px further and hides more of the header; scrollTo's clamp stops it at
                    // either end.
                    scrollBy(0, (int) (lastY - ev.getY()));
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                // Negated because a finger moving up has a negative y velocity while the scroll
                // value grows.
                int velocity = (int) -velocityTracker.getYVelocity();
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, maxY);
                    postInvalidateOnAnimation();
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Called while drawing; each step moves to the scroller's position and asks for another
        // frame until the fling ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
