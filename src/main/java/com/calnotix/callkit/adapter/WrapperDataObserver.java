/*
 * Relays each change of the wrapped BaseListAdapter to its LoadMoreWrapperAdapter, shifting
 * positions by the wrapper's header count. Insertions and removals also call updateEmptyState, so
 * the empty view and the footer swap when the list becomes empty or non-empty.
 */
package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;

public class WrapperDataObserver extends RecyclerView.AdapterDataObserver {

    protected final LoadMoreWrapperAdapter wrapper;

    public WrapperDataObserver(LoadMoreWrapperAdapter wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onChanged() {
        wrapper.notifyDataSetChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        wrapper.notifyItemRangeChanged(positionStart + wrapper.getHeaderCount(), itemCount);
    }

    /**
     * Reported as a removal followed by an insertion rather than a move. The moved item ends at
     * toPosition whichever way it moves, so both branches insert there.
     */
    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        int headerCount = wrapper.getHeaderCount();
        wrapper.notifyItemRangeRemoved(fromPosition + headerCount, itemCount);
        if (fromPosition > toPosition)
            wrapper.notifyItemRangeInserted(toPosition + headerCount, itemCount);
        else
            wrapper.notifyItemRangeInserted(toPosition + headerCount, itemCount);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        wrapper.notifyItemRangeChanged(positionStart + wrapper.getHeaderCount(), itemCount, payload);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        // Runs before the insert is relayed, so the empty view at row 0 is removed before the new
        // rows are announced.
        wrapper.updateEmptyState();
        wrapper.notifyItemRangeInserted(positionStart + wrapper.getHeaderCount(), itemCount);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        wrapper.notifyItemRangeRemoved(positionStart + wrapper.getHeaderCount(), itemCount);
        // Runs after the removal is relayed. It compares the new count against the count recorded
        // at the wrapper's last getItemCount call.
        wrapper.updateEmptyState();
    }

}
