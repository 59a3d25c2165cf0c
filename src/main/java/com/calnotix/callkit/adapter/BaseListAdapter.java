/*
 * Holds a list of items for a RecyclerView and lets subclasses supply the view holders through
 * createItemViewHolder. RecyclerView's create and bind calls are routed to that method and to
 * BaseViewHolder2.bindData. Each mutation (clear, addItems, appendItems, replaceItems) edits the
 * list and then sends the matching range notification. LoadMoreWrapperAdapter relays those
 * notifications through WrapperDataObserver.
 */
package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<DATA> extends RecyclerView.Adapter {

    /**
     * Live backing list. getItems hands it out directly, so edits made through that reference send
     * no notification.
     */
    protected final List<DATA> items = new ArrayList<>(50);

    protected final OnChildClickListener listener;

    private LayoutInflater inflater;

    public BaseListAdapter(OnChildClickListener listener) {
        this.listener = listener;
    }

    public abstract BaseViewHolder2<DATA> createItemViewHolder(ViewGroup parent, int viewType);

    public DATA getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        final int size = items.size();
        if (size > 0) {
            items.clear();
            // Only fires when something was removed, so clearing an empty list notifies nothing.
            notifyItemRangeRemoved(0, size);
        }
    }

    protected void insertItems(int position, List<DATA> items) {
        if (items != null) {
            final int size = items.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    // Each element goes to position + i, which keeps the source order. For
                    // example, inserting [a, b] at 1 into [x, y] gives [x, a, b, y], reported as
                    // one range of 2 at position 1.
                    this.items.add(position + i, items.get(i));
                }
                notifyItemRangeInserted(position, size);
            }
        }
    }

    public void bindItemViewHolder(BaseViewHolder2<DATA> holder, int position) {
        holder.bindData(items.get(position));
    }

    public View inflate(ViewGroup parent, int layoutResId) {
        // The inflater comes from the first parent's context and is reused for later calls.
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(layoutResId, parent, false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<DATA> getItems() {
        return items;
    }

    public void addItems(List<DATA> list) {
        insertItems(0, list);
    }

    public DATA getLastItem() {
        return items.size() > 0 ? items.get(items.size() - 1) : null;
    }

    public void replaceItems(List<DATA> list) {
        // Produces two notifications: a removal of the old size, then an insertion of the new list
        // at 0.
        clear();
        addItems(list);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast: every holder must come from createItemViewHolder, so it must be a
        // BaseViewHolder2.
        bindItemViewHolder((BaseViewHolder2<DATA>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public void appendItems(List<DATA> list) {
        insertItems(items.size(), list);
    }

}
