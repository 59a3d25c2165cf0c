/*
 * Lets any subclass activity be closed by dragging its page right from the left screen edge. After
 * onCreate, SwipeBackLayout moves the decor view's content into itself and hands its touches to a
 * ViewDragHelper. DragCallback captures the content only on an edge drag, clamps and settles it,
 * and finishes the activity once it settles off screen. While a drag runs, the window is made
 * translucent.
 */
package com.calnotix.callkit.swipeback;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 从屏幕左边缘向右滑动关闭页面。
 */
public class SwipeBackActivity extends AppCompatActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate, so setContentView has already filled
        // the decor view that attach rearranges.
        new SwipeBackLayout(this).attach();
    }

    /**
     * Wraps the decor's content and drags it to the right from the left edge; released past a
     * third of the width (or flung right faster than 1000dp/s) it leaves the screen and the activity finishes.
     */
    private static class SwipeBackLayout extends FrameLayout {
        private final Activity activity;
        private final ViewDragHelper dragHelper;
        private View content;
        private boolean themeTranslucent;

        SwipeBackLayout(Activity activity) {
            super(activity);
            this.activity = activity;
            dragHelper = ViewDragHelper.create(this, new DragCallback());
            dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        }

        void attach() {
            // Attribute ids must be in ascending order.
            TypedArray a = activity.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.windowBackground, android.R.attr.windowIsTranslucent});
            int background = a.getResourceId(0, 0);
            themeTranslucent = a.getBoolean(1, false);
            a.recycle();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // The decor's first child holds the whole page and is the view that gets dragged.
            content = decor.getChildAt(0);
            // The window turns transparent so the page below can show through while dragging.
            if (content.getBackground() == null && background != 0) {
                content.setBackgroundResource(background);
            }
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The content must leave the decor before addView, because a view can have only one
            // parent.
            decor.removeView(content);
            addView(content);
            decor.addView(this);
        }

        /**
         * Only while dragging, and never for an activity whose theme is translucent anyway.
         */
        private void setTranslucent(boolean translucent) {
            // Activity.setTranslucent is public API from Android R (API 30) on; on older versions
            // this does nothing.
            if (!themeTranslucent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.setTranslucent(translucent);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return dragHelper.shouldInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            dragHelper.processTouchEvent(event);
            // Returning true keeps the rest of the gesture's move and up events coming to this
            // layout.
            return true;
        }

        @Override
        public void computeScroll() {
            // Each frame of the settle animation moves the content one step and asks for another
            // frame until it comes to rest.
            if (dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        private class DragCallback extends ViewDragHelper.Callback {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Touches away from the edge never capture the content; it is captured only in
                // onEdgeDragStarted.
                return false;
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                dragHelper.captureChildView(content, pointerId);
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                setTranslucent(true);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A non-zero range lets the helper take a horizontal drag even when a child
                // consumes the touch.
                return getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // With density 3 and a width of 1080 px, the page closes when flung faster than
                // 3000 px/s or released with its left edge past 360 px.
                boolean close = xvel > 1000 * getResources().getDisplayMetrics().density
                        || releasedChild.getLeft() > getWidth() / 3;
                dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
                // Triggers computeScroll, which runs the settle animation.
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state != ViewDragHelper.STATE_IDLE) {
                    return;
                }
                // At rest fully off screen, the activity finishes with no exit animation; back at
                // 0, the window turns opaque again.
                if (content.getLeft() >= getWidth()) {
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                } else if (content.getLeft() == 0) {
                    setTranslucent(false);
                }
            }
        }
    }
}
