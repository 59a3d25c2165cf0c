/*
 * Coordinates video calls for a process-wide singleton that init creates and the static methods
 * act on. For an outgoing call, it checks the signalling login, asks the server through CallApi,
 * decrypts the reply and starts a CallSession driven by bothControllers, so both AgoraCallSignal
 * and InviteController carry the invite. The two controllers report back through onSessionReady
 * and onSessionEnded. A ready report with no data gives the session to the controller that
 * reported it and revokes the other one. A report that carries data is an incoming invite, which
 * is either answered with a new session or refused as busy. The shared state is the current
 * session, the pending server request and a lazily created CallEngine, and the two listener
 * callbacks synchronize on the instance.
 */
package com.calnotix.callkit.call;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.call.engine.CallEngine;
import com.calnotix.callkit.call.signal.AgoraCallSignal;
import com.calnotix.callkit.call.signal.CallController;
import com.calnotix.callkit.call.signal.CallSignalListener;
import com.calnotix.callkit.call.signal.CallView;
import com.calnotix.callkit.call.signal.InviteController;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.core.ActivityTracker;
import com.calnotix.callkit.message.CallKitIMManager;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.callkit.util.Logger;

import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class CallManager implements CallSignalListener {

    /**
     * Stays null until init runs, and static methods that check for null quietly do nothing before
     * then.
     */
    protected static CallManager instance;

    /**
     * The application context is held instead of the one passed in, so the static singleton does
     * not keep an Activity alive.
     */
    protected final Context context;
    /**
     * The current call. startCallSession and startIncomingCall replace it, and onSessionEnded
     * clears it only when the controller that ended manages it.
     */
    protected CallSession session;
    protected final AgoraCallSignal agoraSignal;
    protected final InviteController inviteController;
    /**
     * volatile, so the unlocked null check in getCallEngine sees the engine only after it has been
     * assigned in full.
     */
    protected volatile CallEngine callEngine;
    /**
     * The pending server request. cancelRequest disposes of it before a new request starts, so
     * only the latest request's response is handled.
     */
    protected Disposable request;

    /**
     * Composite controller that passes every operation to agoraSignal first, then inviteController. A
     * new outgoing session starts out managed by this object, and onSessionReady later hands it to
     * whichever controller reports ready first.
     */
    protected final CallController bothControllers = new CallController() {

        @Override
        public void bindView(CallView view, String userId, String channel) {
            // Each operation goes to agoraSignal first. If that call throws, inviteController is
            // not reached for that operation.
            agoraSignal.bindView(view, userId, channel);
            inviteController.bindView(view, userId, channel);
        }

        @Override
        public void startInvite(String data) {
            agoraSignal.startInvite(data);
            inviteController.startInvite(data);
        }

        @Override
        public void respondInvite() {
            agoraSignal.respondInvite();
            inviteController.respondInvite();
        }

        @Override
        public void refuseInvite() {
            agoraSignal.refuseInvite();
            inviteController.refuseInvite();
        }

        @Override
        public void refuseWithReason(String channel, String userId, String data) {
            agoraSignal.refuseWithReason(channel, userId, data);
            inviteController.refuseWithReason(channel, userId, data);
        }

        @Override
        public void acceptInvite() {
            agoraSignal.acceptInvite();
            inviteController.acceptInvite();
        }

        @Override
        public void revokeInvite() {
            agoraSignal.revokeInvite();
            inviteController.revokeInvite();
        }

        @Override
        public void leaveChannel() {
            agoraSignal.leaveChannel();
            inviteController.leaveChannel();
        }

        @Override
        public void sendInstantMessage(String data) {
            agoraSignal.sendInstantMessage(data);
            inviteController.sendInstantMessage(data);
        }
    };

    protected CallManager(Context context) {
        this.context = context.getApplicationContext();
        // Both controllers get this object as their listener, so their results come back through
        // onSessionReady and onSessionEnded.
        agoraSignal = new AgoraCallSignal(this.context, this);
        inviteController = new InviteController(this);
    }

    /**
     * Only the first call creates the instance, and any context passed in later is ignored.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new CallManager(context);
        }
    }

    public static void call(PeerInfo target, ResultCallback callback) {
        // Calling your own user id is refused with a message before any login or network work.
        if (TextUtils.equals(UserInfo.MINE.user_id, target.userId)) {
            callback.onResult(false, "不能跟自己视频哦");
            return;
        }
        // When signalling is not logged in, this starts a login and fails early only if the IM
        // connection is also down. Otherwise the call goes ahead.
        if (instance != null && !instance.agoraSignal.isLoggedIn()) {
            instance.agoraSignal.login();
            if (!CallKitIMManager.isConnected(instance.context)) {
                callback.onResult(false, "未连接到视频聊天服务器，请稍后重试");
                return;
            }
        }

        UserInfo mine = UserInfo.MINE;
        // The local user becomes the caller, with an empty string for the fifth field. Its secret
        // is filled in later from the server's reply in requestCall.
        PeerInfo caller = new PeerInfo(mine.user_id, mine.user_no,
                mine.nickname, mine.avatar, "",
                mine.role_id, mine.gender);
        instance.requestCall(target, caller, callback);
    }

    public static void callRandom(RandomSelection selection, ResultCallback callback) {
        // Uses the same login check as call, but there is no self-call check, because no target is
        // known yet.
        if (instance != null && !instance.agoraSignal.isLoggedIn()) {
            instance.agoraSignal.login();
            if (!CallKitIMManager.isConnected(instance.context)) {
                callback.onResult(false, "未连接到视频聊天服务器，请稍后重试");
                return;
            }
        }
        UserInfo mine = UserInfo.MINE;
        PeerInfo caller = new PeerInfo(mine.user_id, mine.user_no,
                mine.nickname, mine.avatar, "",
                mine.role_id, mine.gender);
        instance.requestRandomCall(selection, caller, callback);
    }

    public static void hangUp() {
        if (instance != null) {
            instance.agoraSignal.login();
        } else if (Logger.isLoggable(Log.VERBOSE)) {
            Logger.warn(CallManager.class, "CallManager is not initialized");
        }

    }

    /**
     * Command messages go to inviteController only. They are ignored before init.
     */
    public static void handleCommand(CommandMessage message) {
        if (instance != null) {
            instance.inviteController.handleSignal(message);
        }
    }

    public static void call(String userId, String userNo, String nickName, String avatar, ResultCallback callback) {
        call(new PeerInfo(userId, userNo, nickName, avatar), callback);
    }

    public static void logout() {
        if (instance != null) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.debug(CallManager.class, "logout userId=" + UserInfo.MINE.user_id);
            }
            instance.agoraSignal.logout();
        } else {
            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.warn(CallManager.class, "CallManager is not initialized");
            }
        }
    }

    /**
     * Reflects only the agoraSignal login, not the IM connection that call also checks.
     */
    public static boolean isConnected() {
        return instance != null && instance.agoraSignal.isLoggedIn();
    }

    // Return a ready CallEngine instance
    public static CallEngine getCallEngine() {
        // The engine is created once under the class lock, and is published only once start() and
        // waitUntilReady() have returned, so no caller gets an engine that isn't ready.
        if (instance == null) {
            // Thrown when init has not run. The other static methods return quietly in that case
            // instead.
            throw new IllegalStateException("Call manager is not initialized");
        }
        if (instance.callEngine == null) {
            synchronized (CallManager.class) {
                if (instance.callEngine == null) {
                    CallEngine engine = new CallEngine(instance.context);
                    engine.start();
                    // The calling thread blocks here while it holds the class lock, so other
                    // first-time callers wait until the engine is ready.
                    engine.waitUntilReady();
                    instance.callEngine = engine;
                }
            }
        }
        return instance.callEngine;
    }

    public static CallControl getSession() {
        // Returns null both before init and when no call is in progress.
        return instance != null ? instance.session : null;
    }

    public static void cancelRequest() {
        if (instance != null && instance.request != null) {
            // Disposing stops the earlier observer from delivering its result. Setting the field
            // to null makes a second call do nothing.
            instance.request.dispose();
            instance.request = null;
        }
    }

    /**
     * Cancels any earlier request first, so only the latest response can start a session. The
     * success path needs a non-null data.result and code 10000, and the decrypted JSON must have
     * eventType 101. Any other eventType leaves callback uncalled. The reply supplies the channel
     * name, the target's secret from channelKey and the caller's secret from targetChannelKey.
     */
    protected void requestCall(PeerInfo target, PeerInfo caller, ResultCallback callback) {
        cancelRequest();
        request = CallApi.startCall(CallApi.buildCallParams("",
                caller.userId, caller.userNo,
                target.userId, target.userNo),
                new ResponseObserver<RespInfo<String, Object>>() {
                    @Override
                    protected void onResult(RespInfo<String, Object>
                                                    result,
                                            ResultCode code) {
                        if (result != null) {
                            if (result.data != null &&
                                    result.data.result != null &&
                                    result.code == 10000) {
                                String text = CryptoUtil.decrypt(result.data.result);
                                try {
                                    JSONObject obj = new JSONObject(text);
                                    int eventType = obj.optInt("eventType");
                                    if (eventType == 101) {
                                        JSONObject innerObj = obj.optJSONObject("result");
                                        // Channel infos
                                        target.secret = innerObj.optString("channelKey");
                                        caller.secret = innerObj.optString("targetChannelKey");

                                        startCallSession(CallControl.CallMode.NORMAL, innerObj.optString("channelName"), target, caller);
                                        // The context is the application context, so
                                        // FLAG_ACTIVITY_NEW_TASK is needed to start CallActivity
                                        // from outside an Activity.
                                        context.startActivity(new Intent(context, CallActivity.class)
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                                        callback.onResult(true, "OK");
                                    }
                                } catch (JSONException e) {
                                    callback.onResult(false, "呼叫失败");
                                    e.printStackTrace();
                                }
                            } else {
                                // For code 50003 the literal string "50003" is passed instead of
                                // the server message, so the caller can tell that case apart from
                                // other failures.
                                callback.onResult(false, result.code == 50003 ? "50003" : result.message);
                            }
                        } else {
                            callback.onResult(false, "呼叫失败");
                        }
                    }
                });
    }

    protected void requestRandomCall(RandomSelection selection, PeerInfo caller, ResultCallback callback) {
        cancelRequest();
        // The response is handled like requestCall, but the target comes from the server's
        // calledUser JSON, and CallActivity is not started here.
        request = CallApi.startRandom(selection, new ResponseObserver<RespInfo<String, Object>>() {
            @Override
            protected void onResult(RespInfo<String, Object> result, ResultCode code) {
                if (result != null) {
                    if (result.data != null &&
                            result.data.result != null &&
                            result.code == 10000) {
                        String text = CryptoUtil.decrypt(result.data.result);
                        try {
                            JSONObject obj = new JSONObject(text);
                            int eventType = obj.optInt("eventType");
                            if (eventType == 101) {
                                JSONObject innerObj = obj.optJSONObject("result");

                                // freeDuration is set only when random_info exists. It gets
                                // duration when limit is above zero, and 0 otherwise. For example,
                                // limit 3 and duration 60000 give 60000, and limit 0 gives 0. When
                                // random_info is null, freeDuration is left as it was.
                                if (UserInfo.MINE.random_info != null) {
                                    caller.freeDuration = (UserInfo.MINE.random_info.limit > 0 ?
                                            UserInfo.MINE.random_info.duration : 0L);
                                }

                                PeerInfo target = JsonUtil.fromJson(innerObj.optString("calledUser"), PeerInfo.class);
                                // Channel infos
                                target.secret = innerObj.optString("channelKey");
                                caller.secret = innerObj.optString("targetChannelKey");

                                startCallSession(CallControl.CallMode.RANDOM, innerObj.optString("channelName"), target, caller);
                                callback.onResult(true, "OK");
                            }
                        } catch (JSONException e) {
                            callback.onResult(false, "呼叫失败");
                            e.printStackTrace();
                        }
                    } else {
                        // Unlike requestCall, code 50003 gets no special case here: the server
                        // message is passed through.
                        callback.onResult(false, result.message);
                    }
                } else {
                    callback.onResult(false, "呼叫失败");
                }
            }
        });
    }

    @Override
    public synchronized void onSessionEnded(CallController controller) {
        // The check stops an end report from a controller that no longer manages the session, such
        // as the revoked one, from clearing the current session.
        if (session != null && session.isManagedBy(controller)) {
            session = null;
        }
    }

    protected void startIncomingCall(CallController tunnel, String channel, String data) {
        UserInfo mine = UserInfo.MINE;
        // The local user is the callee and the invite data supplies the caller. Both session
        // constructors take the remote peer first and the local user second.
        PeerInfo callee = new PeerInfo(mine.user_id, mine.user_no,
                mine.nickname, mine.avatar,
                "", mine.role_id,
                mine.gender);

        PeerInfo caller = JsonUtil.fromJson(data, PeerInfo.class);
        CallControl.CallMode callMode = CallControl.CallMode.NORMAL;
        try {
            // A missing callType, or one that is not a CallMode constant name, makes valueOf
            // throw. The catch leaves the mode as NORMAL.
            callMode = CallControl.CallMode.valueOf(caller.callType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        session = new CallSession(context, tunnel, channel, caller, callee, callMode);

        // Try to wake the application up
        final Intent activityIntent = new Intent(context, CallActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // A one-shot PendingIntent brings CallActivity forward, or starts it. Failures to send are
        // only printed.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                activityIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingIntent.send(context, 0, activityIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onSessionReady(CallController tunnel, String channel,
                                            String peerId, String data) {
        // Null data means a controller's own outgoing invite succeeded. Non-null data is an
        // incoming invite carrying the caller as JSON.
        if (data == null) {
            // Success of last start invite.
            if (session != null && session.isManagedBy(bothControllers)) {
                session.setManager(tunnel);
                // Here we disable the second tunnel since the first one has succeed.
                if (agoraSignal == tunnel) {
                    inviteController.revokeInvite();
                    EventLogger.logEvent("sdk_agora_tunnel");
                } else {
                    agoraSignal.revokeInvite();
                    EventLogger.logEvent("sdk_rong_tunnel");
                }
            }
        } else {
            Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
            // An invite is accepted only when no live session exists and CallActivity is not in
            // front. The session is created before respondInvite.
            if ((session == null || session.getState() == CallControl.CallState.CLOSED) && (currentActivity == null || !(currentActivity instanceof CallActivity))) {
                startIncomingCall(tunnel, channel, data);
                tunnel.respondInvite();
            } else if (session == null || !session.getChannel().equals(channel)) {
                tunnel.refuseWithReason(channel, peerId,
                        JsonUtil.toJson(new ChatInfo(1, channel,
                                CallControl.CallAction.BUSYING.name())));
            }
        }
    }

    protected void startCallSession(CallControl.CallMode callMode, String channel, PeerInfo target, PeerInfo caller) {
        // Driving the session through bothControllers lets both controllers carry the invite until
        // one reports ready.
        session = new CallSession(context, bothControllers, channel, target, caller, callMode);
        // Starts the invite through both controllers. Which one carries the call on is decided
        // later in onSessionReady.
        session.startCall();
    }

    /**
     * accepted is true only together with "OK". Otherwise data holds a user message or a code
     * string.
     */
    public interface ResultCallback {
        void onResult(boolean accepted, String data);
    }
}
