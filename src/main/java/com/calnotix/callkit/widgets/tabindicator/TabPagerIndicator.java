/*
 * Draws a horizontally scrolling bar of page-title tabs for a ViewPager, colouring the selected
 * tab and painting a line under it. setViewPager builds one TextView per adapter page and
 * registers pageListener, which feeds drag positions to onDraw and selections to updateSelection
 * before passing each event on to the delegate. A tab tap tells the tab listener and then moves
 * the pager, whose events update the bar. Because a child's index equals its page position,
 * scrollPosition selects the tab directly in onDraw and updateSelection.
 */
package com.calnotix.callkit.widgets.tabindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnotix.callkit.R;

/**
 * 与 ViewPager 联动的标签栏：每页一个标签（页标题），选中的标签着色并在下方画指示线，点标签切到该页。
 */
public class TabPagerIndicator extends HorizontalScrollView {
    /**
     * Holds one TextView per page in page order, so a child index equals a page position.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private final int tabPadding;
    private final int selectedColor;
    private final int normalColor;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;
    private OnTabClickListener tabClickListener;
    /**
     * Page whose tab the indicator line starts from; scrollOffset is how far, from 0 to 1, the
     * drag has moved toward the next page.
     */
    private int scrollPosition;
    private float scrollOffset;

    public TabPagerIndicator(Context context) {
        this(context, null);
    }

    public TabPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the container to at least the bar's width, and the zero-width,
        // weight-1 tabs share that width evenly.
        setFillViewport(true);
        // Ensures onDraw runs so the indicator line is painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        indicatorHeight = dp(2);
        tabPadding = dp(16);
        selectedColor = getResources().getColor(R.color.colorPrimary);
        normalColor = getResources().getColor(R.color.text_minor);
        indicatorPaint.setColor(selectedColor);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private int dp(float value) {
        // Converts dp to pixels for this display and truncates; for example, 16 dp at density 2
        // gives 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Builds one tab per page from the adapter's page titles; the adapter must already be set.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Keeps the line and the selected colour in step with swipes, not just with taps.
        pager.addOnPageChangeListener(pageListener);
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter leaves the bar with no tabs instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Told before the page changes, so the listener can still tell a tap on the
                    // selected tab.
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(position);
                    }
                    TabPagerIndicator.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Starts the line at the pager's current page, not at whatever the bar showed before.
        scrollPosition = pager.getCurrentItem();
        updateSelection(scrollPosition);
    }

    /**
     * Receives the pager's page events after the indicator has handled them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegate = listener;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setCurrentItem(int position) {
        if (pager != null) {
            pager.setCurrentItem(position);
        }
        // Also set here so the bar updates even when no pager is attached.
        scrollPosition = position;
        scrollOffset = 0;
        updateSelection(position);
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? selectedColor : normalColor);
        }
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab: a tab at left 400 and 100 wide in a 300-wide bar gives scroll x 400
            // - 100 = 300, which puts it from 100 to 200 on screen.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tab at that position, such as before setViewPager, no line is drawn.
        View tab = tabsContainer.getChildAt(scrollPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(scrollPosition + 1);
        // Slides toward the next tab while the page is dragged.
        if (next != null && scrollOffset > 0) {
            // Example: a tab from 0 to 200 and the next tab from 200 to 400 at offset 0.25 give a
            // line from 50 to 250, before the padding inset.
            left += (next.getLeft() - left) * scrollOffset;
            right += (next.getRight() - right) * scrollOffset;
        }
        // Inset by the tab padding at both ends so the line spans the text area, and drawn over
        // the bottom indicatorHeight pixels.
        canvas.drawRect(left + tabPadding, getHeight() - indicatorHeight, right - tabPadding, getHeight(), indicatorPaint);
    }

    /**
     * Handles each pager event first and then forwards it to the delegate set through
     * setOnPageChangeListener.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Runs on every drag frame; only a redraw is needed here, because colours change in
            // onPageSelected.
            scrollPosition = position;
            scrollOffset = positionOffset;
            invalidate();
            if (delegate != null) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateSelection(position);
            if (delegate != null) {
                delegate.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegate != null) {
                delegate.onPageScrollStateChanged(state);
            }
        }
    };

    /**
     * Told the tapped position before the pager moves to it.
     */
    public interface OnTabClickListener {
        void onTabClick(int position);
    }
}
