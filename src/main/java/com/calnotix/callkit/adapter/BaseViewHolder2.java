/*
 * Base view holder that stores its bound item and reports clicks to the shared listener.
 */
package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder2<DATA> extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final OnChildClickListener listener;

    protected DATA data;

    public BaseViewHolder2(View itemView, OnChildClickListener listener) {
        super(itemView);
        this.listener = listener;
    }

    public void onBind() {

    }

    /**
     * Final so that data is always set before the onBind hook runs.
     */
    public final void bindData(DATA data) {
        this.data = data;
        onBind();
    }

    @Override
    public void onClick(View v) {
        // Does nothing without a listener. Otherwise it passes the clicked view, the current
        // adapter position, the view's id and the bound item.
        if (listener != null)
            listener.onChildClick(v, getAdapterPosition(), v.getId(), data);
    }

}
