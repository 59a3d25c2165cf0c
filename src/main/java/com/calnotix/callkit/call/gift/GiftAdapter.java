/*
 * Binds GiftInfo items to list rows and picks one of two row layouts from the history flag given
 * at construction. Both view-holder factory methods go through newHolder, so every row gets a
 * GiftViewHolder that reports clicks to the listener passed to the adapter. onBind then fills in
 * the price, the optional name and count, the image and the check mark from the bound item.
 */
package com.calnotix.callkit.call.gift;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseListAdapter;
import com.calnotix.callkit.adapter.BaseViewHolder2;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.util.ImageUtil;

public class GiftAdapter extends BaseListAdapter {

    /**
     * Fixed for the adapter's lifetime; true selects the history row layout for every row.
     */
    private final boolean history;

    public GiftAdapter(OnChildClickListener listener, boolean history) {
        super(listener);
        this.history = history;
    }

    @Override
    public BaseViewHolder2 createItemViewHolder(ViewGroup parent, int viewType) {
        return newHolder(parent, viewType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newHolder(parent, viewType);
    }

    public GiftViewHolder newHolder(ViewGroup parent, int viewType) {
        View view = inflate(parent,
                history ? R.layout.callkit_item_gift_history :
                        R.layout.callkit_item_gift);
        return new GiftViewHolder(view, listener);
    }

    public static class GiftViewHolder extends BaseViewHolder2<GiftInfo> {

        public final TextView priceView;
        public final TextView countView;
        public final TextView descView;
        public final SimpleDraweeView iconView;
        public final ImageView checkView;

        /**
         * The holder itself is the row's click listener, so a tap anywhere on the row reaches its
         * onClick.
         */
        public GiftViewHolder(View itemView, OnChildClickListener listener) {
            super(itemView, listener);
            priceView = itemView.findViewById(R.id.tv_price);
            descView = itemView.findViewById(R.id.tv_desc);
            countView = itemView.findViewById(R.id.tv_count);
            iconView = itemView.findViewById(R.id.sdv_gift);
            checkView = itemView.findViewById(R.id.cb);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onBind() {
            super.onBind();
            priceView.setText(String.valueOf(data.price));
            // findViewById returns null when the inflated layout has no such id, so the name,
            // count and check views are set only when the chosen layout contains them.
            if (descView != null) {
                descView.setText(data.gift);
            }
            if (countView != null) {
                countView.setText(String.valueOf(data.count));
            }
            ImageUtil.loadImage(iconView, data.href);
            if (checkView != null) {
                checkView.setVisibility(data.isChecked ? View.VISIBLE : View.GONE);
            }
        }
    }
}
