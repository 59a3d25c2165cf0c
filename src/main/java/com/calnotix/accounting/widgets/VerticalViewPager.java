/*
 * Turns a horizontal ViewPager into a vertical one. Touch events are passed to the base pager with
 * their X and Y swapped, so an up or down drag reads as a sideways swipe. The page transformer
 * then undoes the horizontal slide and moves each page vertically instead. Before the swap,
 * onInterceptTouchEvent claims any drag that moves more than a slop distance vertically from the
 * down point.
 */
package com.calnotix.accounting.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖向ViewPager，通过交换触摸事件的X/Y坐标实现竖向滑动。
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        init(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /** This converts dp units to px units. */
    private static int dpToPx(Context c, float dp) {
        // Scale is density over the 160 dpi baseline: at 480 dpi it is 3, so 16 dp gives 48 px,
        // with the fraction dropped by the int cast.
        int densityDpi = c.getResources().getDisplayMetrics().densityDpi;
        float scale = (float)densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return (int)(scale * dp);
    }

    private void init(Context context, AttributeSet attrs) {
        // 设置竖向切换动画，并关闭边缘效果
        setPageTransformer(true, new VerticalPageTransformer());
        // Turns off the edge glow, which would otherwise follow the swapped horizontal axis.
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        touchSlop = dpToPx(context, 16);
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            // Pages more than one page away from the current one are hidden.
            if (position < -1) {//viewPager页面消失的时候左右view的位置

                // This page is way off-screen to the left.
                view.setAlpha(0); //设置透明度为0，不可见

            } else if (position <= 1) { // [-1,1]
                // Cancel the default horizontal slide and move the page vertically instead
                view.setAlpha(1);//Alpha值为1，可见
                // The pager offsets each page sideways by position times width; this cancels that
                // offset. Adding position times height stacks pages vertically, so at position 0.5
                // a page sits half a height below.
                view.setTranslationX(view.getWidth() * -position);//设置X位置的偏移量
                float yPosition = position * view.getHeight();//设置Y位置的偏移量
                view.setTranslationY(yPosition);

            } else { // (1,+Infinity]

                view.setAlpha(0);
            }

        }
    }

    /**
     * Minimum vertical travel in pixels, 16 dp, before a move is taken as a page drag.
     */
    private float touchSlop;
    /**
     * Y of the last ACTION_DOWN; moves are measured from there, not from the previous move.
     */
    private float lastTouchY;

    private boolean shouldIntercept(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) { //手指按下
            //记录按下的Y位置
            lastTouchY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            //滑动的时候Y位置
            float curY = event.getY();
            //如果Y位置移动超出误差
            if (Math.abs(lastTouchY - curY) > touchSlop) {
                // Claiming the gesture here stops children from getting a vertical drag that
                // should turn the page.
                return true;
            }
        }

        return false;
    }

    /**
     * Maps Y proportionally onto the width and X onto the height, changing the event in place.
     * With a 1000 by 2000 inner area, (250, 1000) becomes (500, 500), and swapping again restores
     * (250, 1000).
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth()-getPaddingLeft()-getPaddingRight();
        float height = getHeight()-getPaddingTop()-getPaddingBottom();
        float swappedX = (ev.getY() / height) * width;
        float swappedY = (ev.getX() / width) * height;

        ev.setLocation(swappedX, swappedY);

        return ev;
    }



    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //ViewPager是否拦截手势操作
        boolean intercepted = shouldIntercept(ev);
        if (!intercepted) {
            intercepted = super.onInterceptTouchEvent(swapXY(ev));
            // The event object was changed in place, so it is swapped back before children receive
            // it.
            swapXY(ev); // swap で戻す
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event the pager handles itself is swapped, so the base pager scrolls on vertical
        // finger motion.
        return super.onTouchEvent(swapXY(ev));
    }

}
