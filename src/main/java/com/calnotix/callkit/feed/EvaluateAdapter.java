/*
 * Binds each LiveEvaluateInfo row into a rating item showing the review text, nickname, relative
 * time, star rating and avatar, plus a gender colour and role markers set through FeedBindings.
 * Every row uses the same holder type, so viewType plays no part in creating holders. Each bind
 * reads the item's nested user_info for everything about the reviewer.
 */
package com.calnotix.callkit.feed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseListAdapter;
import com.calnotix.callkit.adapter.BaseViewHolder2;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.bean.LiveEvaluateInfo;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.TimeUtils;

public class EvaluateAdapter extends BaseListAdapter<LiveEvaluateInfo> {

    public EvaluateAdapter(OnChildClickListener listener) {
        super(listener);
    }

    @Override
    public BaseViewHolder2 createItemViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but createRatingViewHolder never reads it, so every position gets
        // an EvaluateHolder.
        return createRatingViewHolder(parent, viewType);
    }

    public EvaluateHolder createRatingViewHolder(ViewGroup parent, int viewType) {
        View view = inflate(parent, R.layout.callkit_item_rating);
        return new EvaluateHolder(view, listener);
    }

    public static class EvaluateHolder extends BaseViewHolder2<LiveEvaluateInfo> {
        public final TextView contentView;
        public final TextView nicknameView;
        public final TextView timeView;
        public final SimpleDraweeView avatarView;
        public final RatingBar ratingBar;
        public final TextView roleView;
        public final View vipBadgeView;

        public EvaluateHolder(View itemView, OnChildClickListener listener) {
            super(itemView, listener);
            contentView = itemView.findViewById(R.id.tv_content);
            nicknameView = itemView.findViewById(R.id.tv_nickname);
            timeView = itemView.findViewById(R.id.tv_time);
            avatarView = itemView.findViewById(R.id.sdv_avatar);
            ratingBar = itemView.findViewById(R.id.rating);
            roleView = itemView.findViewById(R.id.tv_role);
            vipBadgeView = itemView.findViewById(R.id.iv_vip);
        }

        @Override
        public void onBind() {
            super.onBind();
            // Null and empty content both fall back to the placeholder string, so a recycled row
            // never keeps an earlier row's review text.
            if (TextUtils.isEmpty(data.content)) {
                contentView.setText(R.string.callkit_no_evaluate);
            } else {
                contentView.setText(data.content);
            }
            // user_info must be non-null here and for the nickname, gender, role and avatar calls
            // below, since each of them dereferences it.
            nicknameView.setText(data.user_info.nickname);
            // The time is formatted against the current clock on each bind, so the same
            // create_time can read differently when the row is bound again later.
            timeView.setText(TimeUtils.formatChatTime(data.create_time, System.currentTimeMillis()));
            FeedBindings.bindGenderColor(nicknameView, data.user_info.gender);
            // vipBadgeView shows for positive role ids except 99 and
            // 100, while roleView carries the text for 99 and 100.
            FeedBindings.bindRoleLabel(itemView.getContext(), vipBadgeView, roleView, data.user_info.role_id);
            // star_level is held as a string: parseFloat turns "4.5" into 4.5 stars, and throws
            // NumberFormatException on null or non-numeric text.
            ratingBar.setRating(Float.parseFloat(data.star_level));
            ImageUtil.loadImage(avatarView, data.user_info.avatar);
        }
    }
}
