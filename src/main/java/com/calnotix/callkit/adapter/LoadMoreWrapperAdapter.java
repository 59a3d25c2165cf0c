/*
 * Wraps a BaseListAdapter and adds one trailing row. That row is a footer showing the loading,
 * no-more or error state when the wrapped list has items, or an empty-state view when it has none.
 * The constructor registers a WrapperDataObserver, so every change in the wrapped adapter is
 * relayed here. Wrapped view types are shifted by 2 to keep types 0 and 1 for the footer and the
 * empty view. getItemCount records the wrapped count in previousItemCount, which updateEmptyState
 * later compares with the new count to swap the empty view and the footer.
 */
package com.calnotix.callkit.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotix.callkit.R;

public class LoadMoreWrapperAdapter extends RecyclerView.Adapter {
    private final EmptyState emptyState = new EmptyState();

    private LayoutInflater inflater;

    // [no more items, load error, show footer]
    private final boolean[] visibilityFlags = new boolean[]{false, false, true};

    private BaseListAdapter adapter;

    private int previousItemCount;

    public LoadMoreWrapperAdapter(BaseListAdapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new WrapperDataObserver(this));
    }

    /**
     * Offset that WrapperDataObserver adds to every relayed position. Zero means wrapped rows keep
     * their own indexes.
     */
    public int getHeaderCount() {
        return 0;
    }

    // view type 0 is the footer, 1 the empty view, wrapped types are shifted by 2
    public BaseViewHolder2<?> createWrappedViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder2<?> holder;
        switch (viewType) {
            case 0:
                // The footer and the empty view get the wrapped adapter's listener, so their
                // clicks reach the same OnChildClickListener as item clicks.
                holder = new FooterViewHolder(inflate(parent, R.layout.callkit_footer_view),
                        adapter.listener);
                break;
            case 1:
                holder = new EmptyViewHolder(inflate(parent, R.layout.callkit_empty_view),
                        adapter.listener);
                break;
            default:
                holder = adapter.createItemViewHolder(parent, viewType - 2);
                break;
        }
        return holder;
    }

    public void bindWrappedViewHolder(BaseViewHolder2<?> holder, int position) {
        // Rows below the wrapped count belong to the wrapped adapter. The single row past them is
        // told apart by its holder class.
        if (position < adapter.getItemCount()) {
            adapter.bindItemViewHolder(holder, position);
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).bindData(emptyState);
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).bindData(visibilityFlags);
        }
    }

    public void setEmptyMargin(int topMargin) {
        emptyState.emptyTopMargin = topMargin;
    }

    public void setEmptyMessage(String msg, int drawableRes) {
        emptyState.emptyImageRes = drawableRes;
        emptyState.emptyText = msg;
        if (adapter.getItemCount() == 0) {
            // While the wrapped list is empty, row 0 is the empty view, so only that row is
            // refreshed.
            notifyItemChanged(0);
        }
    }

    public void setLoadError(boolean loadError) {
        visibilityFlags[1] = loadError;
        // The row at the wrapped count is the trailing row, so it rebinds with the new flags.
        notifyItemChanged(adapter.getItemCount());
    }

    public View inflate(ViewGroup parent, int layoutResId) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(layoutResId, parent, false);
    }

    public void updateEmptyState() {
        final int currentItemCount = adapter.getItemCount();
        // previousItemCount is the count seen at the last getItemCount call. Going from 0 to 5
        // items removes the empty view at 0 and inserts the footer at 5. Going from 3 to 0 removes
        // the footer at 3 and inserts the empty view at 0.
        if (previousItemCount == 0) {
            if (currentItemCount > 0) {
                notifyItemRemoved(0);
                notifyItemInserted(currentItemCount);
            }
        } else if (currentItemCount == 0) {
            notifyItemRemoved(previousItemCount);
            notifyItemInserted(0);
        }
    }

    public boolean hasMore() {
        return !visibilityFlags[0];
    }

    public void setNoMore() {
        visibilityFlags[0] = true;
        notifyItemChanged(adapter.getItemCount());
    }

    public void resetLoadState() {
        // Clears only the flags and notifies no row, so the footer shows the change at its next
        // bind.
        visibilityFlags[0] = visibilityFlags[1] = false;
    }

    @Override
    public int getItemCount() {
        // Side effect: records the count that updateEmptyState compares against.
        previousItemCount = adapter.getItemCount();
        // Adds one row when the list is empty (the empty view) or when the footer flag is set. For
        // example, 10 items with the flag set give 11 rows, and 0 items give 1 row.
        return previousItemCount + ((previousItemCount > 0 && !visibilityFlags[2]) ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        int itemCount = adapter.getItemCount();
        if (position < itemCount) {
            // A wrapped type of 0 becomes 2 here and is shifted back in createWrappedViewHolder.
            return adapter.getItemViewType(position) + 2;
        } else {
            // The trailing row is type 0 (footer) when there are items and type 1 (empty view)
            // when there are none.
            return itemCount != 0 ? 0 : 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWrappedViewHolder((BaseViewHolder2<?>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWrappedViewHolder(parent, viewType);
    }

    public static class EmptyState {
        public int emptyImageRes;
        public String emptyText;
        public int emptyTopMargin;
    }

    public static class FooterViewHolder extends BaseViewHolder2<boolean[]> {
        public final View loadingProgress;
        public final TextView loadingText;

        public FooterViewHolder(View view, OnChildClickListener listener) {
            super(view, listener);
            view.setOnClickListener(this);
            loadingProgress = view.findViewById(R.id.loading_progress);
            loadingText = view.findViewById(R.id.loading_text);
        }

        @Override
        public void onBind() {
            super.onBind();
            // Flags are checked in order, so the no-more state wins over a load error. Only the
            // error state sets this holder as click listener, so only then does a footer click
            // reach the listener.
            if (data != null) {
                if (data[0]) {
                    loadingText.setText("没有更多了");
                    loadingProgress.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                } else if (data[1]) {
                    loadingText.setText("加载失败，点击重试");
                    loadingProgress.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                } else {
                    loadingText.setText(R.string.callkit_loading);
                    loadingProgress.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(null);
                }
            }
        }
    }

    public static class EmptyViewHolder extends BaseViewHolder2<EmptyState> {
        public final TextView emptyText;
        public final ImageView emptyImage;

        public EmptyViewHolder(View view, OnChildClickListener listener) {
            super(view, listener);
            emptyText = view.findViewById(R.id.empty_tv);
            emptyImage = view.findViewById(R.id.empty_iv);
            view.setOnClickListener(this);
        }

        @Override
        public void onBind() {
            super.onBind();
            // A positive margin from setEmptyMargin pushes the view down and makes its height wrap
            // its content. Zero leaves the layout params untouched.
            if (data.emptyTopMargin > 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
                params.topMargin = data.emptyTopMargin;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // A null text or a zero image resource keeps whatever the layout already shows.
            if (data.emptyText != null)
                emptyText.setText(data.emptyText);

            if (data.emptyImageRes != 0)
                emptyImage.setImageResource(data.emptyImageRes);
        }
    }

}
