/*
 * Builds the moments feed list. The first row becomes a horizontal strip of recommended users when
 * that item carries a userList, and every other row is a moment holder whose class depends on the
 * latestMode flag fixed at construction. Moment holders share one MomentAdapterConfig owned by the
 * adapter, which gives them the image grid adapter, the audio width bounds and the showLatest
 * switch. On each bind a moment holder shows either an audio bar with an image grid or a video
 * cover, and hands its player a resolved URL. It starts playback itself when the cover is tapped.
 */
package com.calnotix.callkit.feed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseListAdapter;
import com.calnotix.callkit.adapter.BaseViewHolder2;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.theme.ThemeColors;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.TimeUtils;
import com.calnotix.callkit.widgets.ninegrid.NineGridAdapter;
import com.calnotix.callkit.widgets.ninegrid.NineGridImageView;
import com.calnotix.callkit.widgets.spannable.ExpandTextView;

import java.util.List;
import java.util.Locale;

/**
 * Holders read one shared config by reference, so setAudioWidthRange also affects holders that
 * already exist.
 */
public class MomentAdapter extends BaseListAdapter<MomentInfo> {
    /**
     * Created once and passed by reference to each moment holder; RecommendUsersHolder does not
     * take it.
     */
    protected final MomentAdapterConfig config = new MomentAdapterConfig();
    protected boolean latestMode;

    public MomentAdapter(boolean showLatest, NineGridAdapter<ImageInfo> imageAdapter, OnChildClickListener listener) {
        super(listener);
        this.config.imageAdapter = imageAdapter;
        this.config.showLatest = showLatest;
        // latestMode picks the holder class in createItemViewHolder, and config.showLatest tells the
        // holder which extra views to look up. Both come from the same argument so they stay in
        // step.
        this.latestMode = showLatest;
    }

    @Override
    public BaseViewHolder2<MomentInfo> createItemViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder2<MomentInfo> viewHolder;
        switch (viewType) {
            // Type 0 covers every ordinary moment row, and which layout and holder class it gets
            // depends only on latestMode.
            case 0:
                if (latestMode) {
                    viewHolder = new LatestMomentHolder(inflate(parent, R.layout.callkit_item_lastest_moment), listener, config);
                } else {
                    viewHolder = new UserMomentHolder(inflate(parent, R.layout.callkit_item_user_moment), listener, config);
                }
                break;
            // The only other type that getItemViewType returns is 1, which gets the
            // recommended-users strip.
            default:
                viewHolder = new RecommendUsersHolder(inflate(parent, R.layout.callkit_item_recommend), listener);
                break;
        }
        return viewHolder;
    }

    /**
     * The bounds are widths in pixels for the audio bar. Until this is called both are 0, so every
     * audio bar comes out 0 wide.
     */
    public void setAudioWidthRange(int max, int min) {
        config.maxAudioWidth = max;
        config.minAudioWidth = min;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can become the strip, and only when its item has a non-null userList. An
        // item with a userList at any later position still binds as a moment.
        return position == 0 && items.get(position).userList != null ? 1 : 0;
    }

    public static class RecommendUsersHolder extends BaseViewHolder2<MomentInfo> {
        /**
         * The list reference last handed to userAdapter, compared by identity in onBind.
         */
        public List<UserInfo> userList;
        public final RecyclerView userListView;
        public final UserListAdapter userAdapter;

        public RecommendUsersHolder(View itemView, OnChildClickListener listener) {
            super(itemView, listener);
            userListView = itemView.findViewById(R.id.user_list);
            userListView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            userAdapter = new UserListAdapter(listener, R.layout.callkit_item_header_recommend);
            userListView.setAdapter(userAdapter);
        }

        @Override
        public void onBind() {
            super.onBind();
            // The lists are compared by reference, so the child adapter is reset only when a
            // different list object arrives. Binding the same item again keeps the strip as it is,
            // and changes made inside the same list object do not pass this check.
            if (userList != data.userList) {
                userList = data.userList;

                userAdapter.replaceItems(data.userList);
            }
        }
    }

    public static class LatestMomentHolder extends MomentAdapter.UserMomentHolder {
        public final SimpleDraweeView avatarView;
        public final TextView nicknameView;
        public final ImageView stateView;

        public LatestMomentHolder(View itemView, OnChildClickListener listener, MomentAdapterConfig config) {
            super(itemView, listener, config);
            // Whole-row clicks and taps on the call-state icon reach the inherited onClick, which
            // passes everything except the cover on to the base holder.
            itemView.setOnClickListener(this);
            avatarView = itemView.findViewById(R.id.sdv_avatar);
            nicknameView = itemView.findViewById(R.id.tv_nickname);
            stateView = itemView.findViewById(R.id.tv_call_state);
            stateView.setOnClickListener(this);

            // Runs after the parent constructor has found imagesView and videoGroup. The grid is
            // capped at three images, and a single image gets the same dimension for both width
            // and height.
            imagesView.setMaxSize(3);
            imagesView.setShowStyle(1);
            int dim = (int) itemView.getResources().getDimension(R.dimen.x1010);
            imagesView.setSingleImgWidth(dim);
            imagesView.setSingleImgHeight(dim);
            // The video group's existing layout params object is changed in place to full width
            // and a fixed height.
            ViewGroup.LayoutParams params = videoGroup.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) itemView.getResources().getDimension(R.dimen.y760);
        }

        @Override
        public void onBind() {
            // The parent bind runs first and fills the shared moment views. This one then adds the
            // author's avatar, nickname, gender colour and live state from data.user, which must
            // be non-null.
            super.onBind();
            ImageUtil.loadImage(avatarView, data.user.avatar);
            nicknameView.setText(data.user.nickname);

            FeedBindings.bindGenderColor(nicknameView, data.user.gender);
            FeedBindings.bindLiveStatus(data.user, stateView);
        }
    }

    public static class UserMomentHolder extends BaseViewHolder2<MomentInfo> {
        public final TextView timeView;
        public final TextView timelineView;
        public final ExpandTextView contentView;
        public final View audioFrame;
        public final TextView audioDurationView;
        public final NineGridImageView imagesView;
        public final View videoGroup;
        public final SimpleDraweeView coverView;
        public final View dividerView;
        public final VideoHolder videoPlayer;

        /**
         * Shared with the adapter and every other moment holder; its fields are read at bind time.
         */
        public final MomentAdapterConfig config;

        /**
         * These three are looked up only when config.showLatest is set and stay null otherwise.
         * onBind uses restView and moreView only under the same flag, and it null-checks
         * dividerView2.
         */
        public TextView restView;
        public View moreView;
        public View dividerView2;

        public UserMomentHolder(View itemView, OnChildClickListener listener, MomentAdapterConfig config) {
            super(itemView, listener);
            this.config = config;
            timeView = itemView.findViewById(R.id.tv_time);
            timelineView = itemView.findViewById(R.id.tv_timeline);
            contentView = itemView.findViewById(R.id.tv_content);
            audioFrame = itemView.findViewById(R.id.frame_audio);
            audioDurationView = itemView.findViewById(R.id.tv_audio_duration);
            imagesView = itemView.findViewById(R.id.miv_images);
            videoGroup = itemView.findViewById(R.id.group_video);
            coverView = itemView.findViewById(R.id.sdv_cover);
            dividerView = itemView.findViewById(R.id.divider);

            // The video views are wrapped in a VideoHolder that lasts as long as this view holder
            // and receives a URL on every bind.
            final SurfaceView surfaceView = itemView.findViewById(R.id.surface_view);
            final TextView durationView = itemView.findViewById(R.id.video_duration);
            final View loading = itemView.findViewById(R.id.video_loading);
            videoPlayer = new VideoHolder(surfaceView, durationView, loading);

            if (config.showLatest) {
                restView = itemView.findViewById(R.id.tv_rest);
                moreView = itemView.findViewById(R.id.more);
                dividerView2 = itemView.findViewById(R.id.divider2);
                imagesView.setSquareSingleImg(true);
            } else {
                imagesView.setSquareSingleImg(false);
            }
        }

        @Override
        public void onBind() {
            super.onBind();
            // Not every layout has a timeline label, so it is set only when the view exists.
            if (timelineView != null) {
                timelineView.setText(TimeUtils.formatDayLabel(data.create_time, System.currentTimeMillis()));
                timelineView.setTextColor(ThemeColors.colorGray);
            }

            if (config.showLatest) {
                timeView.setVisibility(View.GONE);
                // Shows how many other moments the author has, which is data.user.moments minus
                // one: a user with 5 moments shows 4.
                restView.setText(String.format(Locale.getDefault(), "还有%d条", data.user.moments - 1));
                moreView.setVisibility(View.VISIBLE);
            } else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(TimeUtils.formatRelativeTime(data.create_time, System.currentTimeMillis()));
            }
            dividerView.setBackgroundColor(ThemeColors.colorLightGray);
            if (dividerView2 != null)
                dividerView2.setBackgroundColor(ThemeColors.colorLightGray);

            //text
            String url = null;
            if (TextUtils.isEmpty(data.content)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(data.content);
                contentView.setOnClickListener(this);
                contentView.setTextColor(ThemeColors.colorGreen);
            }
            // Type 0 shows audio and images and hides the video; type 1 shows the video cover and
            // hides audio and images. Each branch sets the visibility of all of these views, so a
            // recycled holder drops the previous type's layout.
            switch (data.getItemType()) {
                case 0:
                    //audio
                    if (data.audio != null && !TextUtils.isEmpty(data.audio.audio_url)) {
                        // duration is in milliseconds and is rounded up to whole seconds, so 2300
                        // ms shows 3 and 3000 ms also shows 3.
                        audioDurationView.setText((int) Math.ceil(data.audio.duration / 1000D) + "″");
                        audioFrame.setOnClickListener(this);
                        audioFrame.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = audioFrame.getLayoutParams();
                        // Width grows linearly so that 30000 ms reaches maxAudioWidth, then it is
                        // clamped. With max 600 and min 150, 10000 ms gives 200 and 2000 ms gives
                        // 40, which becomes 150.
                        int width = (int) ((data.audio.duration / 30000F) * config.maxAudioWidth);
                        if (width < config.minAudioWidth) {
                            width = config.minAudioWidth;
                        } else if (width > config.maxAudioWidth) {
                            width = config.maxAudioWidth;
                        }
                        params.width = width;
                    } else {
                        audioFrame.setVisibility(View.GONE);
                    }

                    //images
                    imagesView.setAdapter(config.imageAdapter, getLayoutPosition());
                    imagesView.setImagesData(data);
                    imagesView.setVisibility(View.VISIBLE);
                    imagesView.setOnClickListener(this);
                    //video
                    videoGroup.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                    break;
                case 1:
                    //video
                    videoGroup.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                    coverView.setOnClickListener(this);
                    //audio
                    audioFrame.setVisibility(View.GONE);
                    //images
                    imagesView.setVisibility(View.GONE);

                    // For type 1, data.video must be non-null, since both its cover and its URL
                    // are read.
                    ImageUtil.loadImage(coverView, data.video.cover);
                    url = data.video.video_url;
                    break;
            }
            // url stays null unless the moment is a video, so audio and image moments hand null to
            // the player. A URL without "http" is treated as a path under ImageUtil.baseUrl, so
            // "v/a.mp4" becomes baseUrl + "v/a.mp4".
            if (!TextUtils.isEmpty(url) && !url.contains("http")) {
                url = ImageUtil.baseUrl + url;
            }
            videoPlayer.setVideoUrl(url);
        }

        @Override
        public void onClick(View view) {
            // A cover tap starts playback here and is not passed to the base handler; every other
            // click is passed on.
            if (view == coverView) {
                videoPlayer.play();
            } else {
                super.onClick(view);
            }
        }
    }

    /**
     * Mutable settings shared by the adapter and its moment holders. showLatest and imageAdapter
     * are set in the adapter constructor, and the width bounds by setAudioWidthRange.
     */
    public static class MomentAdapterConfig {
        public NineGridAdapter<ImageInfo> imageAdapter;
        public int maxAudioWidth;
        public int minAudioWidth;
        public boolean showLatest;
    }
}
