package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Re-sends each change from the wrapped adapter with positions offset by the header count.
 */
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
    public void onItemRangeChanged(int i, int j) {
        wrapper.notifyItemRangeChanged(i + wrapper.getHeaderCount(), j);
    }

    /**
     * Reported as a removal followed by an insertion rather than a move. The moved item ends at
     * toPosition whichever way it moves, so both branches insert there.
     */
    @Override
    public void onItemRangeMoved(int i, int j, int k) {
        int headerCount = wrapper.getHeaderCount();
        wrapper.notifyItemRangeRemoved(i + headerCount, k);
        if (i > j)
            wrapper.notifyItemRangeInserted(j + headerCount, k);
        else
            wrapper.notifyItemRangeInserted(j + headerCount, k);
    }

    @Override
    public void onItemRangeChanged(int i, int j, Object o) {
        wrapper.notifyItemRangeChanged(i + wrapper.getHeaderCount(), j, o);
    }

    @Override
    public void onItemRangeInserted(int i, int j) {
        // The trailing-row switch is reported before an insertion but after a removal. Keep this
        // order in line with updateEmptyState's count comparison.
        wrapper.updateEmptyState();
        wrapper.notifyItemRangeInserted(i + wrapper.getHeaderCount(), j);
    }

    @Override
    public void onItemRangeRemoved(int i, int j) {
        wrapper.notifyItemRangeRemoved(i + wrapper.getHeaderCount(), j);
        wrapper.updateEmptyState();
    }

}
