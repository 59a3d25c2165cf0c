/*
 * Hosts a call on one screen by swapping fragments in R.id.call_fragment. Session actions reach
 * onBusEvent through the EventBus subscription, and fragment actions reach onViewEvent; both lead
 * to startChat, endCall or matchRandom. The session field is the shared state: it is null on the
 * match and matching screens, and CallAction events are ignored then. The joined flag records that
 * the media channel was entered. It decides both the return path after a random call and whether
 * onDestroy leaves the channel.
 */
package com.calnotix.callkit.call;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.bean.event.ChatStartEvent;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.call.ui.CallBaseFragment;
import com.calnotix.callkit.call.ui.ChatFragment;
import com.calnotix.callkit.call.ui.RandomCallFragment;
import com.calnotix.callkit.call.ui.RandomSelectFragment;
import com.calnotix.callkit.call.ui.WaitFragment;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.util.ToastUtils;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * The screen that hosts a call: the waiting screen while it rings, the chat once it is accepted,
 * and, when it is opened without a call, the random match. It relays the session's events from the
 * EventBus to its fragments and drives the session: ring, media channel, billing, close.
 */
public class CallActivity extends FragmentActivity implements CallBaseFragment.ViewEventListener {

    private CallControl session;
    /**
     * The fragment last passed to show; bus events and back presses are routed by its type.
     */
    private CallBaseFragment current;
    /**
     * The last random selection, reused to restore the match screen and to rematch on NEXTONE;
     * null until a match starts.
     */
    private RandomSelection selection;
    private Disposable busDisposable;
    /**
     * Set by startChat and never reset, so after a chat endCall always finishes the activity.
     */
    private boolean joined;
    private long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.callkit_activity_call);
        // Kept so onDestroy can dispose it; otherwise the finished activity would keep receiving
        // bus events.
        busDisposable = EventBus.observe().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                onBusEvent(event);
            }
        });
        session = CallManager.getSession();
        // A missing or already closed session opens the match screen with no preset selection; any
        // other session is a pending call that rings on the waiting screen.
        if (session == null || ((CallSession) session).getState() == CallControl.CallState.CLOSED) {
            session = null;
            show(RandomSelectFragment.newInstance(null));
        } else {
            showWaiting();
        }
    }

    private void show(CallBaseFragment fragment) {
        // The controller is set before the transaction, so the fragment sees the current session,
        // possibly null. commitAllowingStateLoss lets show run from the match callback even after
        // the state was saved.
        fragment.setController(session);
        current = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.call_fragment, fragment).commitAllowingStateLoss();
    }

    private void showWaiting() {
        show(new WaitFragment());
        session.ring();
    }

    /**
     * Joins the media channel with the call's key and starts the paid time.
     */
    private void startChat() {
        RtcEngine engine = CallManager.getCallEngine().getRtcEngine();
        // The local preview goes into R.id.local_video with uid 0, which the engine treats as the
        // local user.
        SurfaceView local = RtcEngine.CreateRendererView(this);
        ((ViewGroup) findViewById(R.id.local_video)).addView(local);
        engine.setupLocalVideo(new VideoCanvas(local, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        engine.startPreview();
        engine.joinChannel(session.getSecret(), session.getChannel(), null, 0);
        // Set right after the join request, so onDestroy leaves the channel even if the chat ends
        // at once.
        joined = true;
        show(new ChatFragment());
        session.startBilling();
    }

    private void onBusEvent(Object event) {
        if (event instanceof String) {
            ToastUtils.showToast(this, (String) event, Toast.LENGTH_SHORT);
        } else if (event instanceof ChatStartEvent) {
            // Start and gift events only matter to the chat screen; on any other screen they are
            // dropped.
            if (current instanceof ChatFragment) {
                ((ChatFragment) current).onChatStarted((ChatStartEvent) event);
            }
        } else if (event instanceof GiftInfo) {
            if (current instanceof ChatFragment) {
                ((ChatFragment) current).onGift((GiftInfo) event);
            }
        } else if (event instanceof CallControl.CallAction && session != null) {
            switch ((CallControl.CallAction) event) {
                case ACCEPT:
                    startChat();
                    break;
                case VIDEOON:
                case VIDEOFF:
                    // INVISIBLE rather than GONE keeps the remote view's place in the layout while
                    // the peer's video is off.
                    findViewById(R.id.remote_video).setVisibility(event == CallControl.CallAction.VIDEOON ? View.VISIBLE : View.INVISIBLE);
                    break;
                case NEXTONE:
                    session.close();
                    matchRandom(selection);
                    break;
                case REFUSE:
                case HANGUP:
                case TIMEOUT:
                case BUSYING:
                case FAILED:
                    endCall();
                    break;
            }
        }
    }

    /**
     * A random caller goes back to the match screen; any other call closes the screen.
     */
    private void endCall() {
        // Computed before close from the live session. For example, a random call that connected
        // but never reached startChat returns to the match screen, while a joined chat finishes.
        boolean randomCaller = session.getMode() == CallControl.CallMode.RANDOM && session.isConnected() && !joined;
        session.close();
        if (randomCaller) {
            session = null;
            show(RandomSelectFragment.newInstance(selection));
        } else {
            finish();
        }
    }

    private void matchRandom(final RandomSelection selection) {
        this.selection = selection;
        // Cleared so CallAction events from the previous call are ignored while matching.
        session = null;
        show(RandomCallFragment.newInstance(selection));
        CallManager.callRandom(selection, new CallManager.ResultCallback() {
            @Override
            public void onResult(boolean accepted, String data) {
                if (isFinishing()) {
                    return;
                }
                if (accepted) {
                    // On success CallManager already holds the new session, which is rung like any
                    // pending call.
                    session = CallManager.getSession();
                    showWaiting();
                } else {
                    ToastUtils.showToast(CallActivity.this, data, Toast.LENGTH_SHORT);
                    // Only the data "50003" also dispatches the recharge action; every failure
                    // returns to the match screen with the same selection.
                    if ("50003".equals(data)) {
                        CallActions.dispatchRecharge(CallActivity.this);
                    }
                    show(RandomSelectFragment.newInstance(selection));
                }
            }
        });
    }

    @Override
    public void onViewEvent(CallBaseFragment.ViewEvent event, Object arg) {
        switch (event) {
            case CALL_HANGUP:
                if (session != null) {
                    session.close();
                }
                finish();
                break;
            case CALL_ACCEPT:
                startChat();
                break;
            case VIDEO_START:
                SurfaceView remote = RtcEngine.CreateRendererView(this);
                ViewGroup container = findViewById(R.id.remote_video);
                // Cleared first so repeated VIDEO_START events leave one remote view; arg is the
                // remote uid as an Integer.
                container.removeAllViews();
                container.addView(remote);
                CallManager.getCallEngine().getRtcEngine().setupRemoteVideo(new VideoCanvas(remote, VideoCanvas.RENDER_MODE_HIDDEN, (Integer) arg));
                break;
            case MUTE_LOCAL:
                // MUTE_LOCAL hides the preview but keeps its space; FULL_SCREEN removes it from
                // the layout.
                findViewById(R.id.local_video).setVisibility((Boolean) arg ? View.INVISIBLE : View.VISIBLE);
                break;
            case FULL_SCREEN:
                findViewById(R.id.local_video).setVisibility((Boolean) arg ? View.GONE : View.VISIBLE);
                break;
            case CALL_RANDOM:
                matchRandom((RandomSelection) arg);
                break;
            case CALL_CHOICE:
                if (session != null) {
                    session.close();
                    session = null;
                }
                // Drops a pending match request as well as any session, then shows the match
                // screen with the last selection.
                CallManager.cancelRequest();
                show(RandomSelectFragment.newInstance(selection));
                break;
        }
    }

    /**
     * The first press shows the screen's hint; a second one within 2 s hangs up, refuses or leaves.
     */
    @Override
    public void onBackPressed() {
        // Example: presses at 0 ms and 1500 ms hang up, but presses at 0 ms and 2500 ms both only
        // show the hint.
        if (System.currentTimeMillis() - lastBackTime > 2000) {
            lastBackTime = System.currentTimeMillis();
            if (current != null) {
                current.onBackPressed();
            }
        } else if (session != null && !session.isConnected() && current instanceof WaitFragment) {
            // A still-ringing call on the waiting screen is cancelled before the hang-up closes
            // it.
            session.cancel();
            onViewEvent(CallBaseFragment.ViewEvent.CALL_HANGUP, null);
        } else {
            onViewEvent(CallBaseFragment.ViewEvent.CALL_HANGUP, null);
        }
    }

    @Override
    protected void onDestroy() {
        busDisposable.dispose();
        if (session != null) {
            session.close();
        }
        if (joined) {
            // Only a channel that startChat joined is left.
            CallManager.getCallEngine().getRtcEngine().leaveChannel();
        }
        super.onDestroy();
    }
}
