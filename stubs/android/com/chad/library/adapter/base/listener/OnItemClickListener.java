/* Stand-in for BaseRecyclerViewAdapterHelper 2.x's OnItemClickListener (not served for this build):
 * an item-touch listener that reports a tap on a data row of a BaseQuickAdapter with its data
 * position. Touches pass on to the rows unchanged. */
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.chad.library.adapter.base.BaseQuickAdapter;

public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {
    private View downChild;
    private float downX, downY;

    public abstract void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downChild = rv.findChildViewUnder(e.getX(), e.getY());
                downX = e.getX();
                downY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                if (Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop) {
                    downChild = null;
                }
                break;
            // While the finger is down, the library's listener also marks the row as pressed. This
            // stub never calls setPressed, so pressed-state drawables don't show on a tap.
            case MotionEvent.ACTION_UP:
                View child = downChild;
                downChild = null;
                if (child != null && child == rv.findChildViewUnder(e.getX(), e.getY())
                        && rv.getAdapter() instanceof BaseQuickAdapter) {
                    click(rv, child);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downChild = null;
                break;
        }
        return false;
    }

    private void click(RecyclerView rv, View child) {
        BaseQuickAdapter adapter = (BaseQuickAdapter) rv.getAdapter();
        RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
        int type = holder.getItemViewType();
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION
                && type != BaseQuickAdapter.HEADER_VIEW && type != BaseQuickAdapter.EMPTY_VIEW) {
            onSimpleItemClick(adapter, child, position - adapter.getHeaderLayoutCount());
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
