/*
 * Binds UserInfo rows into whichever layout the caller passes, so one adapter serves layouts with
 * and without the optional area, moments and call views. The row, and the call icon when present,
 * report clicks through the holder.
 */
package com.calnotix.callkit.feed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseListAdapter;
import com.calnotix.callkit.adapter.BaseViewHolder2;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.theme.ThemeColors;
import com.calnotix.callkit.util.ImageUtil;

public class UserListAdapter extends BaseListAdapter {
    /**
     * Every holder inflates this layout and then skips the optional views the layout lacks.
     */
    private final int layoutRes;

    public UserListAdapter(OnChildClickListener listener, int layoutRes) {
        super(listener);
        this.layoutRes = layoutRes;
    }

    @Override
    public BaseViewHolder2 createItemViewHolder(ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }

    public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        View view = inflate(parent, layoutRes);
        return new UserViewHolder(view, listener);
    }

    public static class UserViewHolder extends BaseViewHolder2<UserInfo> {
        public final SimpleDraweeView avatarView;
        public final TextView nicknameView;
        public final TextView areaView;
        public final TextView momentsView;
        public final ImageView callView;

        public UserViewHolder(View itemView, OnChildClickListener listener) {
            super(itemView, listener);
            avatarView = itemView.findViewById(R.id.sdv_avatar);
            nicknameView = itemView.findViewById(R.id.tv_nickname);
            areaView = itemView.findViewById(R.id.tv_area);
            momentsView = itemView.findViewById(R.id.tv_moments);
            callView = itemView.findViewById(R.id.call);
            itemView.setOnClickListener(this);
            // Not every layout has a call button, so the listener is attached only when that view
            // exists.
            if (callView != null) callView.setOnClickListener(this);
        }

        @Override
        public void onBind() {
            super.onBind();
            ImageUtil.loadImage(avatarView, data.avatar);
            nicknameView.setText(data.nickname);
            // areaView serves as the marker for the fuller layout: when it is present, momentsView
            // and callView are used without their own null checks.
            if (areaView != null) {
                // INVISIBLE rather than GONE keeps the area's space, so rows without an area line
                // up with rows that have one.
                if (TextUtils.isEmpty(data.area)) areaView.setVisibility(View.INVISIBLE);
                else {
                    areaView.setVisibility(View.VISIBLE);
                    areaView.setText(data.area);
                }
                // A zero or negative count clears the text, so a recycled row does not show the
                // previous user's count.
                if (data.moments > 0) {
                    momentsView.setText(data.moments + "条动态");
                } else momentsView.setText("");
                momentsView.setTextColor(ThemeColors.colorGreenDark);
                FeedBindings.bindLiveStatus(data, callView);
            }

            FeedBindings.bindGenderColor(nicknameView, data.gender);
        }
    }

}
