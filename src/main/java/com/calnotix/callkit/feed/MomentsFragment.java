/*
 * Shows a scrolling list of moments, paged by time through DataService: the online users' feed
 * when no user id is given, or one user's moments otherwise. loadMoments starts a request, and its
 * result goes through appendMoments, finishLoad or showLoadError, which update momentAdapter and
 * the load-more wrapper and end the refresh indicator. The loading flag and lastTime are shared by
 * the scroll listener and the request callback, so a page is requested only while no request is in
 * flight and continues from the last loaded time. The user id is read in onCreate, before
 * onCreateView uses it to pick the layout and the feed mode. onDestroyView disposes the requests
 * and the event subscription and releases the audio player.
 */
package com.calnotix.callkit.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.adapter.LoadMoreWrapperAdapter;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.callkit.analytics.UserListEventListener;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.mine.MyEarnedActivity;
import com.calnotix.callkit.theme.ThemeColors;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.ToastUtils;
import com.calnotix.callkit.widgets.ViewAnimator;
import com.calnotix.callkit.widgets.audio.AudioPlayer;
import com.calnotix.callkit.widgets.ninegrid.NineGridAdapter;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.List;

public class MomentsFragment extends BaseFragment {
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected LoadMoreWrapperAdapter adapter;
    protected MomentAdapter momentAdapter;
    protected String userId;
    protected UserListEventListener tracker;
    /**
     * Slot 0 holds the current list request so that a new load can cancel it. onDestroyView
     * disposes every slot.
     */
    protected Disposable[] requestDisposables = new Disposable[2];
    /**
     * True while a request is in flight, and true from the start so that scroll events before the
     * first result start no paging. Only the request callback clears it.
     */
    protected boolean loading = true;
    /**
     * The target_time of the last item of the newest page, sent as the cursor when paging up. A
     * refresh sends -1 instead.
     */
    protected long lastTime = -1;
    protected AudioPlayer audioPlayer;
    protected Disposable eventDisposable;
    /**
     * When set, it is put at the head of the list on each refresh that returns items.
     */
    protected MomentInfo pinnedMoment;

    /**
     * Opens the image viewer on all the moment's images, starting at the tapped index.
     */
    private void openAtlas(int index, MomentInfo item) {
        Intent intent = new Intent(getContext(), AtlasActivity.class);
        intent.putExtra("image_list", item.images);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Opens the user's own feed page with the profile fields as extras, then logs the page visit.
     */
    private void openUserFeed(UserInfo user) {
        Intent intent = new Intent(getContext(), UserFeedActivity.class);
        intent.putExtra("nickname", user.nickname);
        intent.putExtra("avatar", user.avatar);
        intent.putExtra("role_id", user.role_id);
        intent.putExtra("banner", user.banner);
        intent.putExtra("user_no", user.user_no);
        intent.putExtra("user_id", user.user_id);
        startActivity(intent);
        EventLogger.logEvent("sdk_user_page");
    }

    /**
     * A null user id gives the online feed. Any other value shows only that user's moments.
     */
    public static MomentsFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString("user_id", userId);
        MomentsFragment fragment = new MomentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on userId, which onCreate reads from the arguments before onCreateView runs.
        return inflater.inflate(userId == null ? R.layout.callkit_fragment_moments : R.layout.callkit_fragment_moment, container, false);
    }

    /**
     * Ends the pull-to-refresh indicator. The single-user layout has no SwipeRefreshLayout, so in
     * that mode view event 0 is dispatched with no data instead.
     */
    protected void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        } else {
            dispatchViewEvent(0, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new UserListEventListener();
        // One player serves every row of the list. A playback IOException shows a short toast.
        audioPlayer = new AudioPlayer();
        audioPlayer.setListener(new AudioPlayer.AudioPlayerListener() {
            @Override
            public void onError(IOException e) {
                showToast("播放失败，请重试", Toast.LENGTH_SHORT);
            }
        });
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("user_id");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.moment_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Forwards each scroll to itemClickListener when one is set.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (itemClickListener != null) {
                    itemClickListener.onScrolled(recyclerView, dx, dy);
                }
            }
        });

        // The first argument is true only for the online feed.
        momentAdapter = new MomentAdapter(userId == null,
                new NineGridAdapter<ImageInfo>() {

                    @Override
                    protected void onItemClick(Context context, int index, MomentInfo item, int position) {
                        tracker.onClickPicture();
                        // In a single user's feed a tapped picture opens the atlas. In the online
                        // feed it opens the poster's page.
                        if (userId != null) {
                            openAtlas(index, item);
                        } else {
                            openUserFeed(item.user);
                        }
                    }

                    @Override
                    protected void bindImage(Context context, SimpleDraweeView imageView, ImageInfo item, boolean gif) {
                        // GIFs are aligned to the top start only in the single-user feed. Every
                        // other image is center-cropped.
                        imageView.getHierarchy().setActualImageScaleType((gif && userId != null) ? ScalingUtils.ScaleType.FIT_START : ScalingUtils.ScaleType.CENTER_CROP);
                        ImageUtil.loadImage(imageView, item.image_url);
                    }

                }, new OnChildClickListener() {
            @Override
            public void onChildClick(View view, int position, int viewId, Object data) {
                // Tapping the footer after a failed page clears the error and retries paging.
                // Tapping the empty view clears it and retries a full refresh.
                if (viewId == R.id.footer_view) {
                    adapter.setLoadError(false);
                    loadMoments(SlipType.UP);
                } else if (viewId == R.id.empty_view) {
                    adapter.setLoadError(false);
                    loadMoments(SlipType.DOWN);
                } else if (viewId == R.id.item_user) {
                    if (data instanceof UserInfo) {
                        openUserFeed((UserInfo) data);
                    }
                } else {
                    // Any other view belongs to a moment row, so that row's item is fetched by its
                    // position.
                    MomentInfo moment = momentAdapter.getItem(position);
                    if (viewId == R.id.frame_audio) {
                        // Only moments with a non-empty audio url react. The tracker logs stop or
                        // play based on the player state before the call, but the same play call
                        // is made in both cases.
                        if (moment.audio != null && !TextUtils.isEmpty(moment.audio.audio_url)) {
                            if (audioPlayer.isPlaying()) {
                                tracker.onStopAudio();
                            } else {
                                tracker.onPlayAudio();
                            }
                            audioPlayer.play(moment.audio.audio_url, view.findViewById(R.id.iv_audio_anim));
                        }
                    } else if (viewId == R.id.tv_call_state) {
                        CallActions.callUser(getActivity(), moment.user);
                    } else {
                        // Elsewhere on a row, a tap opens the poster's page only in the online
                        // feed.
                        if (userId == null)
                            openUserFeed(moment.user);
                    }
                }
            }
        });

            momentAdapter.setAudioWidthRange(
                    (int) getResources().getDimension(R.dimen.x300),
                    (int) getResources().getDimension(R.dimen.x200)
            );

        final ImageView accountView = view.findViewById(R.id.account);
        // The wrapper adds the footer and empty views around the moment rows and is kept in
        // adapter for the load state calls.
        recyclerView.setAdapter(adapter = new LoadMoreWrapperAdapter(momentAdapter));
        if (userId != null) {
            adapter.setEmptyMargin((int) getResources().getDimension(R.dimen.y40));
        }
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // A one-element array passed to ViewAnimator.hide as a mutable flag. A new hide starts
            // only while it is false.
            boolean[] hideFlag = new boolean[1];

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the last item is reached
                if (dy >= 0) {
                    // Paging needs all three conditions: no request in flight, more data reported
                    // by the wrapper, and the wrapper's last position visible. For example, if
                    // getItemCount returns 11, the load starts once position 10 is the last
                    // visible one.
                    if (!loading && adapter.hasMore() && ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()
                            == adapter.getItemCount() - 1) {
                        loadMoments(SlipType.UP);
                        tracker.onLoadMore();
                    }
                }
                if (accountView != null) {
                    // Scrolling up shows the account button again. Scrolling down hides it only
                    // while it is visible and the hide flag is false.
                    if (dy < 0 && accountView.getVisibility() != View.VISIBLE) {
                        ViewAnimator.show(accountView);
                    } else if (dy > 0 && !hideFlag[0] && accountView.getVisibility() == View.VISIBLE) {
                        ViewAnimator.hide(accountView, hideFlag);
                    }
                }
            }
        });

        if (userId == null) {
            // Pull-to-refresh, the account button and the theme subscription exist only in the
            // online feed.
            swipeRefresh = view.findViewById(R.id.refresh);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadMoments(SlipType.DOWN);
                }
            });
            accountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventLogger.logEvent("sdk_account");
                    // Guests are sent to recharge, and signed-in users to their earnings screen.
                    if (UserInfo.MINE.isGuest()) {
                        CallActions.dispatchRecharge(getActivity());
                    } else {
                        startActivity(new Intent(getActivity(), MyEarnedActivity.class));
                    }
                }
            });
            accountView.setImageResource(ThemeColors.accountLabel);
            // A ThemeColors event redraws every row and the account icon. The subscription is
            // disposed in onDestroyView().
            eventDisposable = EventBus.observe().subscribe(new Consumer<Object>() {
                @Override
                public void accept(@NonNull Object object) {
                    if (object instanceof ThemeColors) {
                        if (adapter != null) {
                            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                        }
                        accountView.setImageResource(ThemeColors.accountLabel);
                    }
                }
            });
        }
        // The first page loads as soon as the view exists. A later onLazyLoad refresh cancels any
        // request that is still in flight.
        loadMoments(SlipType.DOWN);
    }

    /**
     * On a refresh, an empty result clears the list and shows the no-more-data message. Either way
     * paging stops.
     */
    public void finishLoad(SlipType slipType) {
        if (slipType == SlipType.DOWN) {
            adapter.setEmptyMessage(getString(R.string.no_more_data), ThemeColors.emptyLabel);
            momentAdapter.clear();
            adapter.setNoMore();
            stopRefreshing();
        } else {
            // When paging, the loaded rows stay and only the wrapper is told there is no more
            // data.
            adapter.setNoMore();
        }
    }

    /**
     * On a refresh the message goes to the empty view and the indicator stops. When paging, the
     * footer switches to its error state, which the footer click retries. A toast shows the
     * message in both cases.
     */
    public void showLoadError(SlipType slipType, String msg) {
        if (slipType == SlipType.DOWN) {
            adapter.setEmptyMessage(msg, ThemeColors.errorLabel);
            stopRefreshing();
        } else {
            adapter.setLoadError(true);
        }
        ToastUtils.showToast(getContext(), msg, Toast.LENGTH_SHORT);
    }

    public void appendMoments(SlipType slipType, List<MomentInfo> list) {
        // The cursor is taken before filtering, so hidden moments still move it forward. The list
        // must not be empty; both callers pass only lists with at least one item.
        lastTime = list.get(list.size() - 1).target_time;
        // Moments with status 2 are not shown
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).status == 2) {
                list.remove(i);
                // i steps back after each removal so the element shifted into slot i is checked
                // too. For example, statuses [2, 2, 1] leave [1].
                i--;
            }
        }
        if (list.size() > 0) {
            if (slipType == SlipType.DOWN) {
                if (pinnedMoment != null) {
                    // The pinned moment is prepended only on a refresh, so it appears once at the
                    // head.
                    list.add(0, pinnedMoment);
                }
                momentAdapter.replaceItems(list);
                adapter.resetLoadState();
                stopRefreshing();
            } else {
                momentAdapter.appendItems(list);
            }
        } else {
            // If every moment was filtered out, the page counts as the end of the data. On a
            // refresh this also clears the list.
            finishLoad(slipType);
        }
    }

    public void showToast(String msg, int len) {
        ToastUtils.showToast(getContext(), msg, len);
    }

    @Override
    public View getScrollableView() {
        return recyclerView;
    }

    @Override
    public void onLazyLoad() {
        // Logs a refresh, then reloads from the newest item.
        tracker.onRefresh();
        loadMoments(SlipType.DOWN);
    }

    protected void loadMoments(final SlipType slipType) {
        // Set before the request and cleared in onResult, so the scroll listener cannot start a
        // second page meanwhile. Disposing slot 0 means only the latest load delivers a result.
        loading = true;
        if (requestDisposables[0] != null) {
            requestDisposables[0].dispose();
        }
        ResponseObserver<RespInfo<List<MomentInfo>, Object>> observer = new ResponseObserver<RespInfo<List<MomentInfo>, Object>>() {
            @Override
            protected void onResult(RespInfo<List<MomentInfo>, Object> info, ResultCode statusCode) {
                requestDisposables[0] = null;
                loading = false;
                // When there is no result list, the status code decides: a network failure shows
                // an error, a success ends paging with a toast, and anything else shows a server
                // error. An empty list also ends paging.
                if (info == null || info.data == null || info.data.result == null) {
                    switch (statusCode) {
                        case NETWORK:
                            showLoadError(slipType, getString(R.string.network_error_msg));
                            break;
                        case SUCCESS:
                            showToast(getString(R.string.no_more_data), Toast.LENGTH_SHORT);
                            finishLoad(slipType);
                            break;
                        default:
                            showLoadError(slipType, getString(R.string.server_error_msg));
                            break;
                    }
                } else if (info.data.result.size() > 0) {
                    appendMoments(slipType, info.data.result);
                } else {
                    finishLoad(slipType);
                }
            }
        };
        // A refresh starts from the newest item (-1), paging continues from the last loaded time
        if (userId != null) {
            // Each request asks for 10 items. The user feed also sends the user id.
            requestDisposables[0] = ResponseObserver.applySchedulers(DataService.API.getUserMoments(slipType == SlipType.DOWN ? -1 : lastTime, userId, slipType, 10)).subscribeWith(observer);
        } else {
            requestDisposables[0] = ResponseObserver.applySchedulers(DataService.API.getOnlineUserMoments(slipType == SlipType.DOWN ? -1 : lastTime, slipType, 10)).subscribeWith(observer);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (!visible) {
            // Hiding the page pauses any video in the shared player.
            VideoHolder.stopPlayback();
        }
    }

    @Override
    public void onDestroyView() {
        // Each pending request is disposed and its slot cleared, so no callback reaches the views
        // after they are gone.
        for (int i = 0; i < requestDisposables.length; i++) {
            if (requestDisposables[i] != null) {
                requestDisposables[i].dispose();
                requestDisposables[i] = null;
            }
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        recyclerView.setAdapter(null);
        recyclerView = null;
        swipeRefresh = null;
        if (eventDisposable != null) {
            eventDisposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the fragment also pauses the shared video player.
        VideoHolder.stopPlayback();
    }
}
