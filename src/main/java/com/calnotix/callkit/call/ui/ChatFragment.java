/*
 * Runs the in-call screen of a video chat. It wires the on-screen controls to the RTC engine and
 * the call controller, fetches the gift list, gift history and peer profile, and keeps a running
 * fee and gift balance. handleChatStart, reached through onChatStarted, either runs a free-time
 * countdown that then starts the call timer, or starts the per-second call timer at once; both are
 * RxJava intervals kept in the disposables slots. onGift adds to the gift totals and starts
 * showGiftAnimation, whose end refreshes the totals on screen. Each place that shows a remaining
 * balance derives it from balance, sentGiftTotal, chargedAmount and receivedGiftTotal times the
 * controller rate. onViewCreated must run before the rest, since it binds the views, builds the
 * gift panel and registers the call-engine listener that onDestroy removes.
 */
package com.calnotix.callkit.call.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.event.ChatStartEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallControl;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.call.VideoRatingActivity;
import com.calnotix.callkit.call.listener.CallListener;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.gift.GiftAdapter;
import com.calnotix.callkit.call.gift.GiftDialog;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.BezierUtil;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.Logger;
import com.calnotix.callkit.util.TimeUtils;
import com.calnotix.callkit.util.ToastUtils;

import io.agora.rtc.RtcEngine;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragment shown during a video chat: call controls, gifts and fee display.
 */
public class ChatFragment extends CallBaseFragment implements CallListener {

    /**
     * Holds the countdown text. handleChatStart shows it in free or random mode, and it is hidden
     * when that countdown completes.
     */
    protected View xindongLayout;
    /**
     * Shown during the countdown only when controller.isConnected() is true. Tapping xindongLayout
     * opens recharge under the same condition.
     */
    protected View arrowView;
    protected TextView xindongTimeText;
    protected TextView nicknameText;
    protected ViewGroup userInfoContainer;
    protected ViewGroup overlayLayout;
    protected ViewGroup bottomBar;
    protected ViewGroup tipLayout;
    protected ViewGroup tipPayLayout;
    protected TextView callFeeText;
    protected TextView tipFeeText;
    protected TextView tipPayFeeText;
    protected TextView timeText;
    protected TextView idText;
    protected SimpleDraweeView avatarView;
    protected ImageView muteAudioButton;
    protected ImageView muteVideoButton;
    protected View extraMenuButton;
    protected View switchCameraButton;
    protected RecyclerView historyList;
    protected ViewGroup chatContainer;
    protected View feeLayout;
    protected View chargeButton;
    protected TextView chargeTipsText;

    /**
     * Pixel step read from resources in onViewCreated. toggleExtraMenu moves the three hidden
     * buttons by 1.1, 2.2 and 3.3 times this value, so they fan out at evenly growing distances.
     */
    protected int itemOffset;
    protected int gridOffset;
    /**
     * Full height in pixels of the expanded gift-history list. The tipLayout animation runs
     * between 0 and this value.
     */
    protected int historyHeight;

    /**
     * Fee charged so far, written on each call-timer tick: initDeal for the first 60 seconds, then
     * half of initDeal per 30-second period. It stays 0 until that timer ticks. A positive value
     * makes onDestroy open the rating screen.
     */
    protected long chargedAmount;
    /**
     * Balance at chat start, set from UserInfo.MINE, then from the chat-start event. Fees and gift
     * totals are kept apart and applied as balance - sentGiftTotal - chargedAmount +
     * receivedGiftTotal * rate.
     */
    protected long balance;
    /**
     * Sums of price * count for gifts this user sent and received. Received gifts count at
     * controller.getRate() when they are added back to the balance.
     */
    protected long sentGiftTotal;
    protected long receivedGiftTotal;

    /**
     * Flips on every tap of the parent view. After the flip it holds the value sent with
     * FULL_SCREEN, which is true when the overlay has just been hidden.
     */
    private boolean overlayShown;
    private boolean historyExpanded;
    /**
     * Flipped only in toggleExtraMenu's end action, so the start action still sees the state from
     * before the tap.
     */
    private boolean menuExpanded;
    private GiftDialog giftPanel;
    private GiftAdapter giftAdapter;
    /**
     * Kept so that a new tap on tipLayout can cancel a running expand or collapse before starting
     * the next one.
     */
    private ValueAnimator historyAnimator;
    /**
     * Layout positions recorded once by one-shot global-layout listeners in onViewCreated. They
     * are the start and end points of the gift fly-away. Until the first layout pass they are 0.
     */
    private float tipPayX;
    private float tipPayY;
    private float giftAnimX;
    private float giftAnimY;
    private float feeX;
    private float feeY;

    /**
     * Slot 0 holds the gift-list request, 1 the peer profile, 2 the gift history, 3 the free-time
     * countdown and 4 the call timer. Each starter disposes its slot before reusing it, so only
     * one of each kind runs. onDestroy disposes and clears them all.
     */
    protected final Disposable[] disposables = new Disposable[5];

    /**
     * The overlay is made visible when the flag is true and hidden when it is false; the flag is
     * flipped afterwards. Starting from false, the first tap hides the overlay and sends
     * FULL_SCREEN true.
     */
    private void toggleOverlay() {
        if (overlayShown) {
            overlayLayout.setVisibility(View.VISIBLE);
        } else {
            overlayLayout.setVisibility(View.GONE);
        }
        dispatchViewEvent(ViewEvent.FULL_SCREEN, overlayShown = !overlayShown);
    }

    private void toggleExtraMenu() {
        // Rotates the menu button by 180° one way on expand and back on collapse, over 250 ms.
        ViewPropertyAnimator animator = extraMenuButton.animate().setDuration(250L).rotationBy(menuExpanded ? -180 : 180);
        // Start and end actions exist only from API 16 on. Below that only the rotation runs, and
        // the buttons and menuExpanded are left unchanged.
        if (Build.VERSION.SDK_INT >= 16) {
            animator.withStartAction(new Runnable() {
                @Override
                public void run() {
                    // Buttons are made visible before they move when expanding. Negative Y offsets
                    // move them up; when collapsing, positive offsets bring them back.
                    if (!menuExpanded) {
                        muteAudioButton.setVisibility(View.VISIBLE);
                        switchCameraButton.setVisibility(View.VISIBLE);
                        muteVideoButton.setVisibility(View.VISIBLE);
                    }
                    switchCameraButton.animate().setDuration(250L).translationYBy(menuExpanded ? 1.1f * itemOffset : -1.1f * itemOffset).start();
                    muteAudioButton.animate().setDuration(250L).translationYBy(menuExpanded ? 2.2f * itemOffset : -2.2f * itemOffset).start();
                    muteVideoButton.animate().setDuration(250L).translationYBy(menuExpanded ? 3.3f * itemOffset : -3.3f * itemOffset).start();
                }
            }).withEndAction(new Runnable() {
                @Override
                public void run() {
                    menuExpanded = !menuExpanded;
                    // Buttons are hidden only after the collapse has finished, so they stay
                    // visible while sliding back.
                    if (!menuExpanded) {
                        muteAudioButton.setVisibility(View.GONE);
                        switchCameraButton.setVisibility(View.GONE);
                        muteVideoButton.setVisibility(View.GONE);
                    }
                }
            });
        }
        animator.start();
    }

    /**
     * Binds the click listeners of the call controls.
     *
     * @see #onViewCreated(View, Bundle)
     */
    private void bindClickListeners(View view) {
        // main panel
        ((View) view.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleOverlay();
            }
        });
        // extra menu
        extraMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleExtraMenu();
            }
        });
        // mute microphone
        muteAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state of the button is the source of truth for mute. onResume
                // re-applies it after onPause has muted the engine.
                muteAudioButton.setSelected(!muteAudioButton.isSelected());
                final boolean muted = muteAudioButton.isSelected();
                CallManager.getCallEngine().getRtcEngine().muteLocalAudioStream(muted);
                showToast(muted ? "话筒已关闭" : "话筒已开启");
            }
        });
        // close video
        muteVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteVideoButton.setSelected(!muteVideoButton.isSelected());
                final boolean muted = muteVideoButton.isSelected();
                // Video mute goes three ways: a MUTE_LOCAL view event, the controller's video flag
                // (inverted, since enabled means not muted), and the engine's local video stream.
                dispatchViewEvent(ViewEvent.MUTE_LOCAL, muted);
                controller.setVideoEnabled(!muted);
                CallManager.getCallEngine().getRtcEngine().muteLocalVideoStream(muted);
                showToast(muted ? "视频已关闭" : "视频已开启");
            }
        });
        // switch camera
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallManager.getCallEngine().getRtcEngine().switchCamera();
            }
        });
        // open/close history
        tipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing while the history adapter has no rows.
                if (giftAdapter.getItemCount() > 0) {
                    if (historyAnimator != null && historyAnimator.isRunning()) {
                        historyAnimator.cancel();
                    }
                    // From collapsed the animation runs from 0 to historyHeight; from expanded it
                    // runs from historyHeight to historyHeight - historyHeight = 0. With
                    // historyHeight 220 px, that means 0→220 to expand and 220→0 to collapse.
                    int startHeight = historyExpanded ? historyHeight : 0;
                    historyAnimator = ValueAnimator.ofInt(startHeight, historyHeight - startHeight);
                    historyAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            historyExpanded = !historyExpanded;
                            historyList.setVisibility(historyExpanded ? View.VISIBLE : View.GONE);
                            if (historyExpanded) {
                                // Rows may have changed in refreshGiftViews while the list was
                                // hidden, so they are redrawn on expand.
                                historyList.getAdapter().notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The list must be visible before the height animation starts, or the
                            // expand would not be seen. onAnimationEnd hides it again after a
                            // collapse.
                            historyList.setVisibility(View.VISIBLE);
                        }
                    });
                    historyAnimator.setDuration(300L).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Each frame writes the animated height straight into the layout
                            // params and asks for a new layout pass.
                            historyList.getLayoutParams().height = (int) animation.getAnimatedValue();
                            historyList.requestLayout();
                        }
                    });
                    historyAnimator.start();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_fragment_chat, container, false);
    }

    @Override
    public void onBackPressed() {
        // Only shows a short toast; this override does not end the call itself.
        ToastUtils.showToast(getActivity(), "再按一次挂断视频", Toast.LENGTH_SHORT);
    }


    @Override
    public void onUserOffline(int uid, int reason) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onUserOffline uid=" + uid + "; reason=" + reason);
        }
        // Any offline callback ends the call, whatever uid or reason it carries.
        hangUp();
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onFirstRemoteVideoDecoded uid=" + uid + "; width=" + width + "; height=" + height + "; elapsed=" + elapsed);
        }
        dispatchViewEvent(ViewEvent.VIDEO_START, uid);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 101, the user profile is fetched again and the gift panel balance is
        // refreshed from it.
        if (requestCode == 101) {
            ResponseObserver.applySchedulers(DataService.API.getUserInfo()).subscribeWith(new ResponseObserver<RespInfo<UserInfo, Object>>() {
                @Override
                protected void onResult(RespInfo<UserInfo, Object> result, ResultCode resultCode) {
                    if (result != null && result.data != null && result.data.result != null) {
                        // Gift totals are added back so that balance stays a baseline for the
                        // shared remaining formula. With total_balance 500, sent 100, received 50
                        // and rate 0.5, balance = 500 + 100 - 25 = 575, and remaining = 575 - 100
                        // - charged + 25 = 500 - charged.
                        balance = (long) (result.data.result.total_balance + sentGiftTotal - receivedGiftTotal * controller.getRate());
                        final long remaining = (long) (balance - sentGiftTotal - (controller.isConnected() ? chargedAmount : 0L) + receivedGiftTotal * controller.getRate());
                        updateGiftPanelBalance(remaining);
                    }
                }
            });
        }
    }

    public void showBalance(long amount) {
        // When connected the amount is shown as is; otherwise it is scaled by the rate and
        // truncated. For example, 60 at rate 0.4 shows 24. The text is set only when it changes.
        String amountText = String.valueOf(controller.isConnected() ? amount : (long) (amount * controller.getRate()));
        if (!TextUtils.equals(callFeeText.getText(), amountText)) {
            callFeeText.setText(amountText);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // associate view with id
        xindongLayout = view.findViewById(R.id.xindong);
        arrowView = view.findViewById(R.id.iv_arrow);
        xindongTimeText = view.findViewById(R.id.tv_xd_time);
        nicknameText = view.findViewById(R.id.nickname);
        avatarView = view.findViewById(R.id.avatar);
        userInfoContainer = view.findViewById(R.id.user_info_container);
        overlayLayout = view.findViewById(R.id.overlay);
        tipLayout = view.findViewById(R.id.linear_tip);
        tipPayLayout = view.findViewById(R.id.linear_tip_pay);
        bottomBar = view.findViewById(R.id.bottom_bar);
        muteAudioButton = view.findViewById(R.id.mute_audio);
        muteVideoButton = view.findViewById(R.id.mute_video);
        callFeeText =  view.findViewById(R.id.tv_call_fee);
        tipFeeText = view.findViewById(R.id.tv_tip_fee);
        tipPayFeeText = view.findViewById(R.id.tv_tip_pay_fee);
        timeText = view.findViewById(R.id.tv_time);
        idText = view.findViewById(R.id.tv_id);
        switchCameraButton = view.findViewById(R.id.switch_camera);
        historyList = view.findViewById(R.id.rv_history);
        extraMenuButton = view.findViewById(R.id.extra_menu);
        feeLayout = view.findViewById(R.id.linear_fee);
        chatContainer = view.findViewById(R.id.chat_container);
        chargeButton = view.findViewById(R.id.charge);
        chargeTipsText = view.findViewById(R.id.charge_tips);
        // initialize data
        Resources res = getResources();
        // Dimensions come back as float pixels and are truncated to int.
        itemOffset = (int) res.getDimension(R.dimen.x140);
        gridOffset = (int) res.getDimension(R.dimen.x132);
        historyHeight = (int) res.getDimension(R.dimen.y220);
        PeerInfo peer = controller.getPeer();
        nicknameText.setText(peer.nickname);
        ImageUtil.loadImage(avatarView, peer.avatar);
        FragmentActivity activity = getActivity();
        // Start-of-screen baseline. applyChatStart replaces it when the chat-start event arrives.
        balance = UserInfo.MINE.total_balance;
        // user identifier
        idText.setText(getString(R.string.callkit_lailiao_id, controller.getPeer().userNo));
        // gift list panel
        giftPanel = new GiftDialog(activity, new GiftDialog.GiftMenuListener() {
            @Override
            public void onTopUp() {
                // Recharge is launched with this fragment, so its result comes back through
                // onActivityResult.
                CallActions.startRecharge(ChatFragment.this);
            }

            @Override
            public void onSend(GiftInfo item) {
                controller.sendGift(item);
            }

            @Override
            public void onClosed() {
                // Restores the bottom bar that setGiftPanelVisible(true) hid.
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onInsufficientBalance() {
                new android.support.v7.app.AlertDialog.Builder(getContext())
                        .setTitle(R.string.callkit_insufficient_balance)
                        .setPositiveButton(R.string.callkit_go_recharge, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CallActions.startRecharge(ChatFragment.this);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show().setOwnerActivity(getActivity());
            }
        });
        historyList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // History rows are not clickable, so the child-click callback is empty.
        giftAdapter = new GiftAdapter(new OnChildClickListener() {
            @Override
            public void onChildClick(View view, int parentPosition, int childPosition, Object data) {
                // no implementation here
            }
        }, true);
        historyList.setAdapter(giftAdapter);
        // helper for finding position of fee layout
        feeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Each of these listeners removes itself on its first call, so the position is
                // read once, after the first layout pass. The deprecated removal call is for API
                // levels below 16.
                if (Build.VERSION.SDK_INT < 16) {
                    feeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    feeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                feeX = feeLayout.getX();
                feeY = feeLayout.getY();
            }
        });
        // helper for finding position of tip-pay layout
        tipPayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    tipPayLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    tipPayLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                tipPayX = tipPayLayout.getX();
                tipPayY = tipPayLayout.getY();
            }
        });
        // helper for finding position of gift anim layout
        final View giftAnimView = view.findViewById(R.id.group_gift_anim);
        giftAnimView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    giftAnimView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    giftAnimView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                giftAnimX = giftAnimView.getX();
                giftAnimY = giftAnimView.getY();
                // After its position has been recorded, the placeholder is removed from the
                // container. It exists only to give the start point and control coordinates for
                // showGiftAnimation.
                chatContainer.removeView(giftAnimView);
            }
        });
        //set hangup click
        view.findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        //set gifts show click
        view.findViewById(R.id.gifts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gift list is requested again only if the panel has none, for example after
                // an earlier request failed or returned an empty list. The panel is shown either
                // way.
                if ( giftPanel  !=  null ){
                    if( giftPanel.isEmpty() ){
                        loadGiftList();
                    }
                }
                setGiftPanelVisible(true);
            }
        });

        //set xindong click
        view.findViewById(R.id.xindong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controller.isConnected()){
                    CallActions.startRecharge(ChatFragment.this);
                }
            }
        });

        //charge
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallActions.startRecharge(ChatFragment.this);
            }
        });
        // bind the remaining click listeners
        bindClickListeners(view);
        // load gift panel data
        loadGiftList();
        // load history gifts
        loadGiftHistory();
        loadUserInfo( controller.getPeer().userId );
        CallManager.getCallEngine().addListener(this);
    }

    protected void applyChatStart(ChatStartEvent event) {
        // Picks event.balance when connected and event.calledBalance otherwise, and writes it both
        // to the shared UserInfo.MINE and to the local baseline.
        if (controller.isConnected()) {
            UserInfo.MINE.total_balance = event.balance;
            balance = event.balance;
        } else {
            UserInfo.MINE.total_balance = event.calledBalance;
            balance = event.calledBalance;
        }
    }

    protected void startCountdown(final ChatStartEvent event, final long duration){
        if( disposables[3] != null )
            disposables[3].dispose();
        // The interval emits 0, 1, 2, … each second, mapped to duration - tick, and take(duration
        // + 1) ends it at 0. With duration 3 the text shows 3, 2, 1, 0 and then onComplete runs.
        disposables[3] = Observable.interval(0, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread()).map(new Function<Long, Long>() {
                    @Override
                    public Long apply(@NonNull Long aLong) throws Exception {
                        return (duration - aLong.intValue());
                    }
                }).take((int)(duration+1)).subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        xindongTimeText.setText(getString(controller.isConnected() ? R.string.callkit_xindong_caller_rest : R.string.callkit_xindong_rest, aLong));
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        //隐藏心动时间布局
                        xindongLayout.setVisibility( View.GONE );
                        //关闭定时器
                        if( disposables[3] != null )
                            disposables[3].dispose();

                        // After the free time, the paid timer starts only if the remaining balance
                        // is strictly greater than one initDeal; otherwise the call is hung up.
                        if ((long) (balance - sentGiftTotal - chargedAmount + receivedGiftTotal * controller.getRate()) > event.initDeal) {
                            showBalance(event.initDeal);
                            startCallTimer(event);
                        } else {
                            hangUp();
                        }

                    }
                });
    }

    public void updateUserInfo(UserInfo userInfo) {
        idText.setText(getString(R.string.callkit_lailiao_id, controller.getPeer().userNo));
        nicknameText.setText(userInfo.nickname);
        // The avatar comes from the controller's peer with the thumbnail suffix, not from the
        // fetched profile; only the nickname comes from userInfo.
        ImageUtil.loadImage(avatarView, ImageUtil.appendThumbnailSuffix(controller.getPeer().avatar));
    }

    public void showGiftAnimation(final GiftInfo info) {
        // Inflated without attaching, then added by hand, so a new view is created for each gift
        // and several can animate at once.
        final ViewGroup giftView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                R.layout.callkit_call_gift_anim, chatContainer, false);
        final SimpleDraweeView giftAnim = giftView.findViewById(R.id.gifts_anim);
        chatContainer.addView(giftView);
        // Animation starts only once the gift image has loaded. The pop-in scales to 1 over 1200
        // ms with a strong overshoot.
        ImageUtil.loadImageWithListener(giftAnim, info.href, new BaseControllerListener() {
            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                ViewPropertyAnimator animator = giftView.animate().setDuration(1200L).scaleX(1.0f).scaleY(1.0f);
                animator.setInterpolator(new OvershootInterpolator(4.0f));
                // Visibility and the fly-away are chained through start and end actions, which
                // exist only from API 16 on.
                if (Build.VERSION.SDK_INT >= 16) {
                    animator.withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            giftView.setVisibility(View.VISIBLE);
                        }
                    }).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The fly-away runs from the placeholder position to the fee area for
                            // sent gifts or to the tip-pay area for received gifts. The evaluator
                            // gets the point at the placeholder's X and the target's Y.
                            ValueAnimator valueAnimator = ValueAnimator.ofObject(new BezierUtil.BezierEvaluator(
                                    new PointF(giftAnimX, info.isSender ? feeY : tipPayY)),
                                    new PointF(giftAnimX, giftAnimY), new PointF(info.isSender ? feeX : tipPayX,
                                            info.isSender ? feeY : tipPayY));
                            valueAnimator.setDuration(700L);
                            valueAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    chatContainer.removeView(giftView);
                                    // The totals on screen change only when the fly-away ends.
                                    // onGift has already added to the totals.
                                    refreshGiftViews(info);
                                }
                            });
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    PointF pointF = (PointF) animation.getAnimatedValue();
                                    giftView.setX((int) pointF.x);
                                    giftView.setY((int) pointF.y);
                                    // Shrinks from full size to nothing as the fraction goes from
                                    // 0 to 1, over 700 ms with acceleration.
                                    giftView.setScaleY(1 - animation.getAnimatedFraction());
                                    giftView.setScaleX(1 - animation.getAnimatedFraction());
                                    giftView.invalidate();
                                }
                            });
                            valueAnimator.setInterpolator(new AccelerateInterpolator());
                            valueAnimator.start();
                        }
                    });
                }
                animator.start();
            }
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onJoinChannelSuccess channel=" + channel + "; uid=" + uid + "; elapsed=" + elapsed);
        }
    }

    public void setGiftHistory(List<GiftInfo> gifts) {
        // Replaces all history rows at once; refreshGiftViews later only adds to counts of
        // matching rows.
        giftAdapter.replaceItems(gifts);
    }

    public void setGiftPanelVisible(boolean visible) {
        if (giftPanel != null) {
            if (visible) {
                // The bottom bar is hidden while the panel is open; the panel's onClosed brings it
                // back.
                bottomBar.setVisibility(View.GONE);
                giftPanel.show();
            } else {
                giftPanel.dismiss();
            }
        }
    }

    @Override
    public void onExtraCallback(int type, Object... data) {
        // data[0] and data[1] are logged as error and message only when at least two values are
        // passed.
        if (Logger.isLoggable(Log.DEBUG) && data.length > 1) {
            Logger.debug(getClass(), "onExtraCallback type=" + type + "; error=" + data[0] + "; msg=" + data[1]);
        }
    }

    public void loadGiftHistory() {
        if (disposables[2] != null) {
            disposables[2].dispose();
        }
        disposables[2] = ResponseObserver.applySchedulers(DataService.API.getGiftHistory(controller.getPeer().userId))
                .subscribeWith(new ResponseObserver<RespInfo<List<GiftInfo>, Object>>() {
                    @Override
                    protected void onResult(RespInfo<List<GiftInfo>, Object> result, ResultCode resultCode) {
                        if (result != null && result.data != null && result.data.result != null) {
                            setGiftHistory(result.data.result);
                        }
                    }
                });
    }

    protected void hangUp() {
        // Hang-up is only a view event here; the event's handler does the actual teardown.
        dispatchViewEvent(ViewEvent.CALL_HANGUP, null);
    }

    public void loadGiftList() {
        if (disposables[0] != null) {
            disposables[0].dispose();
        }
        disposables[0] = ResponseObserver.applySchedulers(DataService.API.getGiftList()).subscribeWith(new ResponseObserver<RespInfo<List<GiftInfo>, Object>>() {
            @Override
            protected void onResult(RespInfo<List<GiftInfo>, Object> dataRespInfo, ResultCode resultCode) {
                // Empty or missing lists are ignored, so the panel keeps whatever it had. Each
                // gift image is prefetched to the disk cache, then the list is sorted in place by
                // GiftInfo's natural order.
                if (dataRespInfo != null && dataRespInfo.data != null && dataRespInfo.data.result != null && dataRespInfo.data.result.size() > 0) {
                    ImagePipeline imagePipeline = Fresco.getImagePipeline();
                    for (int i = 0; i < dataRespInfo.data.result.size(); i++) {
                        imagePipeline.prefetchToDiskCache(ImageUtil.buildImageRequest(dataRespInfo.data.result.get(i).href), null);
                    }
                    Collections.sort(dataRespInfo.data.result);
                    setGiftPanelList(dataRespInfo.data.result);
                }
            }
        });
    }

    public void updateGiftPanelBalance(long balance) {
        if (giftPanel != null) {
            giftPanel.setBalance(balance);
        }
    }

    public void handleChatStart(final ChatStartEvent event) {
        // A free duration above 0, or random mode, sends the chat through the countdown first. In
        // the countdown the fee shows 0 until the paid timer starts.
        final long duration = controller.getFreeDuration();
        applyChatStart(event);
        if (controller.getMode() == CallControl.CallMode.RANDOM || duration > 0) {
            showBalance(0L);
            arrowView.setVisibility(controller.isConnected() ? View.VISIBLE : View.GONE);
            xindongLayout.setVisibility(View.VISIBLE);
            startCountdown(event, duration);
        } else {
            showBalance(event.initDeal);
            startCallTimer(event);
        }
    }

    public void refreshGiftViews(GiftInfo info) {
        // The received total is shown scaled by the rate and truncated to int; the sent total is
        // shown as is.
        tipFeeText.setText(String.valueOf((int) (receivedGiftTotal * controller.getRate())));
        tipPayFeeText.setText(String.valueOf(sentGiftTotal));
        // For a received gift, the first history row with the same giftNo gets the gift's count
        // added and is redrawn. If no row matches, nothing is added to the list.
        if (!info.isSender) {
            List<GiftInfo> gifts = giftAdapter.getItems();
            for (int i = 0; i < gifts.size(); i++) {
                GiftInfo item = gifts.get(i);
                if (TextUtils.equals(item.giftNo, info.giftNo)) {
                    item.count += info.count;
                    giftAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public void loadUserInfo(String peerId) {
        if (disposables[1] != null) {
            disposables[1].dispose();
        }
        // Runs once from onViewCreated; a new call drops any earlier pending request.
        disposables[1] = ResponseObserver.applySchedulers(DataService.API.getBriefUserInfo(peerId))
                .subscribeWith(new ResponseObserver<RespInfo<UserInfo, Object>>() {
                    @Override
                    protected void onResult(RespInfo<UserInfo, Object> result, ResultCode resultCode) {
                        if (result != null && result.data != null && result.data.result != null) {
                            updateUserInfo(result.data.result);
                        }
                    }
                });
    }

    public void setGiftPanelList(List<GiftInfo> list) {
        if (giftPanel != null) {
            giftPanel.setGifts(list);
        }
    }

    protected void startCallTimer(final ChatStartEvent event) {
        if (disposables[4] != null) {
            disposables[4].dispose();
        }
        disposables[4] = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    // Field of this subscriber, so each startCallTimer call starts it at 0 again.
                    // It is set once, when the charge button first appears, and then counts down
                    // by one each tick.
                    int remainingSeconds;

                    @Override
                    public void accept(@NonNull Long aLong) throws Exception {
                        timeText.setText(TimeUtils.formatDuration(aLong * 1000L));
                        // Ticks 0 give period 0, ticks 1–30 give 1, ticks 31–60 give 2 and tick 61
                        // gives 3. Up to tick 60 the charge is one initDeal; from tick 61 it is
                        // initDeal / 2 times period, using integer division. With initDeal 60: 60,
                        // then 90 from tick 61, then 120 from tick 91.
                        int period = (int) Math.ceil(aLong / 30f);
                        long amount = event.initDeal;
                        if (period - 2 > 0) {
                            chargedAmount = amount / 2L * period;
                            showBalance(chargedAmount);
                        } else {
                            chargedAmount = amount;
                        }
                        // Balance checks run only when connected; otherwise the timer just updates
                        // time and fee.
                        if (controller.isConnected()) {
                            // remaining balance after fees and gifts
                            long remaining = (long) (balance - sentGiftTotal - chargedAmount + receivedGiftTotal * controller.getRate());
                            updateGiftPanelBalance(remaining);
                            if (remaining < 0) {
                                showToast("余额不足，已挂断");
                                hangUp();
                            } else if (remaining <= event.initDeal * 2L) {
                                // show charge button
                                if (chargeButton.getVisibility() != View.VISIBLE) {
                                    showToast("余额不够聊2分钟了，建议快去充值");
                                    chargeButton.setVisibility(View.VISIBLE);
                                    chargeTipsText.setVisibility(View.VISIBLE);
                                    // 计算剩余聊天时间
                                    remainingSeconds = (period > 2 ? 30 : 60) + (int) (remaining * 60L / event.initDeal);
                                }
                                if (remainingSeconds >= 0) {
                                    chargeTipsText.setText("剩余聊天时间：" + remainingSeconds + "s");
                                }
                                remainingSeconds--;
                            }
                        }
                    }
                });
    }

    public void onGift(GiftInfo item) {
        if (item != null) {
            showGiftAnimation(item);
            final long remaining;
            if (item.isSender) {
                // Totals change before the animation ends. The remaining balance and gift panel
                // update at once, while the on-screen totals wait for refreshGiftViews.
                sentGiftTotal += item.price * item.count;
                setGiftPanelVisible(false);
            } else {
                receivedGiftTotal += item.price * item.count;
            }
            // The fee counts against the balance only when connected, the same rule used in
            // onActivityResult and onStop.
            remaining = (long) (balance - sentGiftTotal - (controller.isConnected() ? chargedAmount : 0L) + receivedGiftTotal * controller.getRate());
            updateGiftPanelBalance(remaining);
        }
    }

    public void showToast(String message) {
        ToastUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
    }

    @Override
    public void onResume() {
        super.onResume();
        RtcEngine rtcEngine = CallManager.getCallEngine().getRtcEngine();
        // Re-applies the button states, because onPause muted both streams unconditionally.
        rtcEngine.muteLocalVideoStream(muteVideoButton.isSelected());
        rtcEngine.muteLocalAudioStream(muteAudioButton.isSelected());
    }

    public void onChatStarted(ChatStartEvent event) {
        handleChatStart(event);
    }

    @Override
    public void onDestroy() {
        CallManager.getCallEngine().removeListener(this);
        for (int i = 0; i < disposables.length; i++) {
            if (disposables[i] != null) {
                disposables[i].dispose();
                disposables[i] = null;
            }
        }
        // A rating screen opens only if the call timer ticked at least once, which sets
        // chargedAmount to at least initDeal.
        if (chargedAmount > 0L && controller != null) {
            Intent intent = new Intent(getContext(), VideoRatingActivity.class);
            intent.putExtra("user_id", controller.getPeer().userId);
            intent.putExtra("channel", controller.getChannel());
            startActivity(intent);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        RtcEngine rtcEngine = CallManager.getCallEngine().getRtcEngine();
        rtcEngine.muteLocalVideoStream(true);
        rtcEngine.muteLocalAudioStream(true);
    }

    @Override
    public void onStop() {
        if (controller != null) {
            // Writes the net balance back to the shared profile: baseline minus fee (when
            // connected) and gifts sent, plus gifts received at the rate.
            UserInfo.MINE.total_balance = (long) (balance - ((controller.isConnected() ? chargedAmount : 0L) + sentGiftTotal) + receivedGiftTotal * controller.getRate());
        }
        super.onStop();
    }
}
