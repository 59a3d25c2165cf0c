/*
 * Drives the waiting screen shown before a call is answered, with two layouts picked by
 * controller.isConnected(). When it is true, hang-up is centred, accept is hidden and the prompt
 * shows a calling message. When it is false, accept and hang-up both show over a black background
 * with a receiving prompt. Each button tap calls the controller first and then dispatches a
 * ViewEvent to the host. Connected RANDOM-mode calls also get a once-a-second countdown in the
 * prompt and a confirmation dialog before hang-up, and onDestroyView tears down both.
 */
package com.calnotix.callkit.call.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.call.CallControl.CallMode;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.util.concurrent.TimeUnit;

public class WaitFragment extends CallBaseFragment {

    private TextView promptView;
    /**
     * Seconds the countdown starts from. take() reads it once at subscription and map() reads it
     * on every tick, and it is put back to 20 whenever the countdown ends.
     */
    private int countdownSeconds = 20;
    /**
     * Kept so a restart or view teardown can dispose the ticking subscription.
     */
    private DisposableObserver countdownObserver;
    /**
     * Built lazily on the first RANDOM hang-up tap and reused on later ones.
     */
    private Dialog cancelDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_fragment_wait, container, false);
    }

    @Override
    public void onBackPressed() {
        // This only warns and cancels nothing. The hint says cancel-call when connected and
        // reject-answer otherwise.
        ToastUtils.showToast(getActivity(), controller.isConnected() ? "再按一次取消呼叫" : "再按一次拒绝接听", Toast.LENGTH_SHORT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        promptView = view.findViewById(R.id.prompt);
        View hangupButton = view.findViewById(R.id.hangup);
        View acceptButton = view.findViewById(R.id.accept);
        final PeerInfo peerInfo = controller.getPeer();
        TextView nameView = view.findViewById(R.id.nickname);
        nameView.setText(peerInfo.nickname);
        ImageUtil.loadImage((SimpleDraweeView) view.findViewById(R.id.avatar), peerInfo.avatar);
        if (controller.isConnected()) {
            // 取消呼叫
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hangupButton.getLayoutParams();
            // With accept hidden, hang-up drops its side margin and sits alone at bottom centre.
            // The params object is edited in place before the first layout.
            lp.leftMargin = 0;
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

            acceptButton.setVisibility(View.GONE);
            // RANDOM mode uses the same string that the countdown later formats with the remaining
            // seconds.
            promptView.setText(controller.getMode() == CallMode.RANDOM?
                    R.string.callkit_random_wait_calling : R.string.callkit_wait_calling);
        } else {
            // 被呼叫等待
            promptView.setText(R.string.callkit_wait_receiving);
            // Only the incoming-call layout gets the opaque black background.
            view.setBackgroundColor(0xFF000000);
        }

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connected RANDOM calls need confirmation first. Other connected calls close at
                // once, and unconnected ones are cancelled rather than closed.
                if (controller.isConnected()) {
                    if (controller.getMode() == CallMode.RANDOM) {
                        // 随机通话取消呼叫等待
                        showCancelDialog();
                    } else {
                        controller.close();
                        // Mode and connection are read after close(), so the event sent depends on
                        // the state close() leaves behind.
                        dispatchViewEvent(controller.getMode() == CallMode.RANDOM && controller.isConnected() ?
                                ViewEvent.CALL_CHOICE : ViewEvent.CALL_HANGUP, null);
                    }
                } else {
                    controller.cancel();
                    // The event is chosen the same way, but from the state left after cancel().
                    dispatchViewEvent(controller.getMode() == CallMode.RANDOM && controller.isConnected() ?
                            ViewEvent.CALL_CHOICE : ViewEvent.CALL_HANGUP, null);
                }
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // connect() has already run by the time the host receives CALL_ACCEPT.
                controller.connect();
                dispatchViewEvent(ViewEvent.CALL_ACCEPT, null);
            }
        });

        // Only a connected RANDOM call gets the countdown; other waits keep the static prompt.
        if (controller.isConnected() && controller.getMode() == CallMode.RANDOM) {
            startCountdown();
        }
    }

    private void startCountdown() {
        promptView.setVisibility(View.VISIBLE);
        // Disposes any earlier subscription so two timers never write the prompt at once.
        if (countdownObserver != null) {
            countdownObserver.dispose();
        }

        // Tick n (0, 1, 2, ...) arrives at n seconds and maps to 20 - n. take(21) keeps ticks 0 to
        // 20, so the prompt shows 20 down to 0 and onComplete fires right after the 0.
        countdownObserver = Observable.interval(0, 1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(@io.reactivex.annotations.NonNull Long time) throws Exception {
                        return countdownSeconds - time.intValue();
                    }
                })
                .take(countdownSeconds + 1)
                .subscribeWith(new DisposableObserver<Integer>() {
                    @Override
                    public void onNext(Integer time) {
                        updateCountdown(time);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Resets the start value so a later startCountdown runs a full 20 seconds,
                        // then clears and hides the prompt.
                        countdownSeconds = 20;
                        promptView.setText("");
                        promptView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        // This is the normal end after 0 is shown, with the same reset and hide as
                        // on error.
                        countdownSeconds = 20;
                        promptView.setText("");
                        promptView.setVisibility(View.GONE);
                    }

                    private void updateCountdown(Integer time) {
                        promptView.setText(getString(R.string.callkit_random_wait_calling, time));
                    }
                });
    }

    private void showCancelDialog() {
        if (cancelDialog == null) {
            cancelDialog = new Dialog(getContext(), R.style.Theme_AudioDialog);
            cancelDialog.setContentView(R.layout.callkit_dialog_call);
            TextView titleView = cancelDialog.findViewById(R.id.title);
            titleView.setText(R.string.callkit_title_random_cancel);
            TextView msgView = cancelDialog.findViewById(R.id.content);
            msgView.setText(R.string.callkit_msg_random_cancel);
            TextView cancelView = cancelDialog.findViewById(R.id.cancel);
            cancelView.setText(R.string.callkit_negative_random_cancel);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing only closes the dialog; the call keeps waiting.
                    cancelDialog.dismiss();
                }
            });
            TextView okView = cancelDialog.findViewById(R.id.ok);
            okView.setText(R.string.callkit_positive_random_cancel);
            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On confirm, the call is closed, the event is picked from the state close()
                    // leaves, and then the dialog is dismissed.
                    controller.close();
                    dispatchViewEvent(controller.getMode() == CallMode.RANDOM && controller.isConnected() ?
                            ViewEvent.CALL_CHOICE : ViewEvent.CALL_HANGUP, null);
                    cancelDialog.dismiss();
                }
            });
        }
        // Shown on every RANDOM hang-up tap, with the listeners attached at the first build.
        cancelDialog.show();
    }

    // Lifecycle callback: stops the running countdown and closes the cancel dialog
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (countdownObserver != null) {
            // Stops ticks that would otherwise keep writing into the discarded prompt view.
            countdownObserver.dispose();
        }
        // A cancel dialog still up would act on the closed call.
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
    }
}
