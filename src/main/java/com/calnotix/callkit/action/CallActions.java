/*
 * Static entry points that tie UI actions to the kit's services. Recharge opens an embedded web
 * page keyed by the signed-in user, or asks a guest to sign in through the share callback. A call
 * goes through CallManager, and its failure message chooses between a recharge prompt and a toast.
 * Sharing loads the thumbnail with Fresco before handing everything to the host's share callback
 * on the main thread.
 */
package com.calnotix.callkit.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.ToastUtils;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;

/**
 * What the kit's screens hand over: calls, recharge, and sharing through the host app.
 */
public class CallActions {

    /**
     * The page URL goes in the "video_url" extra, built from the HTTP base URL with the user id
     * appended as a query parameter.
     */
    private static Intent rechargeIntent(Activity activity) {
        return new Intent(activity, WebEmbedActivity.class)
                .putExtra("video_url", HttpManager.getBaseUrl() + "/static/recharge.html?userId=" + UserInfo.MINE.user_id);
    }

    /**
     * A guest is asked to sign in first; a user gets the recharge page.
     */
    public static void dispatchRecharge(Activity activity) {
        // Guests are sent to sign in and never see the recharge page.
        if (UserInfo.MINE.isGuest()) {
            SdkHelper.getShareCallback().requestSignIn(activity);
        } else {
            activity.startActivity(rechargeIntent(activity));
        }
    }

    public static void startRechargeFromFragment(Fragment fragment) {
        // Request code 100, so the result comes back to this fragment's onActivityResult.
        fragment.startActivityForResult(rechargeIntent(fragment.getActivity()), 100);
    }

    public static void startRecharge(Fragment fragment) {
        // Same page with request code 101, letting the fragment tell the two launches apart.
        fragment.startActivityForResult(rechargeIntent(fragment.getActivity()), 101);
    }

    /**
     * Starts a video call; a caller who can't pay (50003) is offered the recharge page.
     */
    public static void callUser(final Activity activity, UserInfo user) {
        CallManager.call(user.user_id, user.user_no, user.nickname, user.avatar, new CallManager.ResultCallback() {
            @Override
            public void onResult(boolean success, String msg) {
                // Success needs nothing more, and no dialog or toast is shown on an activity that
                // is finishing.
                if (success || activity.isFinishing()) {
                    return;
                }
                // The failure code arrives as the message text and is matched as a string.
                if ("50003".equals(msg)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.callkit_insufficient_balance)
                            .setPositiveButton(R.string.callkit_go_recharge, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dispatchRecharge(activity);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                } else {
                    // Any other failure shows the message itself.
                    ToastUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * The image is fetched first and handed over as the thumbnail; without it the link is shared
     * without one.
     */
    public static void shareLink(final Activity activity, final String url, final String title, final String summary, String imageUrl) {
        // Callbacks run on the UI thread through the immediate executor, so the share callback is
        // reached on the main thread.
        Fresco.getImagePipeline().fetchDecodedImage(ImageUtil.buildImageRequest(imageUrl), null)
                .subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        // The bitmap is copied because the subscriber's bitmap is only held for
                        // this callback. A null bitmap shares without an image.
                        shareWithImage(activity, url, title, summary, bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // A failed fetch still shares, just without a thumbnail.
                        shareWithImage(activity, url, title, summary, null);
                    }
                }, UiThreadImmediateExecutorService.getInstance());
    }

    public static void shareWithImage(Activity activity, String url, String title, String summary, Bitmap image) {
        // The second argument is always passed as null from here.
        SdkHelper.getShareCallback().share(activity, null, title, summary, image, url);
    }

    /**
     * 0 free, 1 busy, 2 offline; only a free user can be called.
     */
    public static void setCallStateView(TextView view, int liveStatus) {
        // For example, 1 shows 忙碌中 and disables the view; any value other than 0 or 1 shows 离线.
        view.setText(liveStatus == 0 ? "视频聊天" : liveStatus == 1 ? "忙碌中" : "离线");
        view.setEnabled(liveStatus == 0);
    }
}
