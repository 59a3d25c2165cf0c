/*
 * Runs one call on one channel between the local user (self) and a peer, with signalling through a
 * CallController, ringtone and vibration on the device, and billing and event reports through
 * CallApi. The connected flag marks the inviting side: startCall sets it, and it then decides who
 * counts as caller in buildCallParams, which ringtone plays, whether vibration runs and whose free
 * duration applies. State goes INITIAL, RINGING, CALLING, BILLING, CLOSED through ring, connect or
 * onAccepted, startBilling and close, and each timer checks it before acting. Timers, the
 * heartbeat and the gift and billing requests share one CompositeDisposable that close clears.
 * Outcomes reach the UI as CallAction values or text posted to EventBus.
 */
package com.calnotix.callkit.call;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.calnotix.callkit.R;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.event.ChatStartEvent;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.signal.CallController;
import com.calnotix.callkit.call.signal.CallView;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.message.CallKitIMManager;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.callkit.util.Logger;
import com.calnotix.callkit.util.TextUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 通话管理
 */
public class CallSession implements CallView, CallControl {
    protected final Context context;
    protected final String channel;
    protected final PeerInfo peer;
    protected final PeerInfo self;
    protected final CallMode mode;
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Can be replaced through setManager; isManagedBy compares by identity against this reference.
     */
    protected CallController manager;
    protected CallState state;
    protected MediaPlayer ringtonePlayer;
    protected Vibrator vibrator;
    /**
     * connected is true only after startCall, on the inviting side; remoteEnded records that the
     * peer ended, refused, timed out or was busy; reported stops further sendEvent commands once
     * close has sent the duration report.
     */
    protected boolean connected, remoteEnded, reported;
    /**
     * Stays 0 until billing starts successfully, so close skips the duration report for calls that
     * never billed.
     */
    protected long startTime;
    /**
     * Default per-unit rate, replaced only by a nonzero "standard" value from the billing
     * response.
     */
    protected float rate = 0.5f;

    public CallSession(final Context context, final CallController manager,
                       final String channel, final PeerInfo peer, final PeerInfo self, CallMode mode) {
        this.context = context.getApplicationContext();
        this.manager = manager;
        this.channel = channel;
        this.peer = peer;
        this.self = self;

        state = CallState.INITIAL;
        this.mode = mode;

        // One-shot ring timeout of 60 s in NORMAL mode and 20 s otherwise; it does nothing once
        // the call has moved past INITIAL or RINGING.
        disposables.add(
                Observable
                        .timer(this.mode == CallMode.NORMAL ? 60 : 20, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(@NonNull Long aLong) {
                                if (state == CallState.RINGING || state == CallState.INITIAL) {
                                    // 响铃等待超时/主动模式下15s内未接听.
                                    EventBus.post(mode == CallMode.RANDOM ? CallAction.NEXTONE : CallAction.TIMEOUT);
                                    // The invited side tells the peer TIMEOUT and refuses the
                                    // invite; the inviting side in NORMAL mode only sends command
                                    // 1003, which sendEvent drops once reported is set.
                                    if (!connected) {
                                        sendMessage(1, CallAction.TIMEOUT.name());
                                        cancel();
                                    } else if (mode == CallMode.NORMAL) {
                                        sendEvent(1003);
                                    }
                                }
                            }
                        })
        );

        // Registers this session as the CallView for the peer and channel, which is the interface
        // the onAccepted, onRefused, onEnded, onFailed and showMessage callbacks below implement.
        manager.bindView(this, peer.userId, channel);
    }

    public void startCall() {
        // Stamps the mode into self so the invite payload, serialized on the next line, carries
        // it.
        self.callType = mode.name();
        manager.startInvite(JsonUtil.toJson(self));
        // Set after the invite is sent; from here buildCallParams treats self as caller and the
        // caller ringtone is chosen.
        connected = true;

        // A 15 s hint for NORMAL calls still unanswered; it only posts text and leaves the call
        // running.
        disposables.add(
                Observable
                        .timer(15, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(@NonNull Long aLong) {
                                if ((state == CallState.INITIAL || state == CallState.RINGING) && mode == CallMode.NORMAL) {
                                    EventBus.post("对方手机可能不在身边，建议多等一会哦");
                                }
                            }
                        })
        );
    }

    protected void sendEvent(final int eventType) {
        // Third argument is always 0 here; only close sends a real value, the duration, with
        // command 1002.
        if (!reported) {
            CallKitIMManager.sendCommand(peer.userId, eventType, 0);
        }
    }

    protected void sendMessage(int type, String message) {
        // Type 1 carries a CallAction name and type 2 gift JSON; showMessage decodes the same
        // ChatInfo shape on the other side.
        manager.sendInstantMessage(JsonUtil.toJson(new ChatInfo(type, channel, message)));
    }

    @Override
    public void sendGift(final GiftInfo gift) {
        disposables.add(
                CallApi
                        .sendGift(CallApi.buildGiftParams(channel, self.userId, peer.userId, gift),
                                new ResponseObserver<RespInfo<Boolean, Object>>() {
                                    @Override
                                    protected void onResult(RespInfo<Boolean, Object> result, ResultCode code) {
                                        if (result != null) {
                                            // Only a true result counts as delivered; false or
                                            // null data posts the server's message, and a null
                                            // response posts the network error text.
                                            if (result.data != null && result.data.result != null && result.data.result)
                                                //消息已发送，需在通话界面显示.
                                            {
                                                sendMessage(2, JsonUtil.toJson(gift));
                                                // The gift is serialized before this flag is set, so
                                                // the copy sent to the peer keeps the earlier value
                                                // while the local UI sees the sender side.
                                                gift.isSender = true;
                                                EventBus.post(gift);
                                            } else {
                                                EventBus.post(result.message);
                                            }
                                        } else {
                                            EventBus.post(context.getString(R.string.network_error_msg));
                                        }

                                    }
                                })
        );
    }

    public void setManager(CallController manager) {
        this.manager = manager;
    }

    @Override
    public void showMessage(String message) {
        try {
            //ChatInfo
            ChatInfo chatInfo = JsonUtil.fromJson(message, ChatInfo.class);

            // Messages for another channel are ignored; bad JSON, a null channel or an unknown
            // action name throws and is caught below.
            if (chatInfo.channel.equals(channel)) {
                switch (chatInfo.type) {
                    case 1:
                        //CallAction.
                        CallAction action = CallAction.valueOf(chatInfo.message);

                        // In NORMAL mode a peer-side end sets remoteEnded, which close uses for
                        // callerEnd; BUSYING also sends command 1000. VIDEOON, VIDEOFF and the
                        // rest are only posted.
                        if (mode == CallMode.NORMAL) {
                            switch (action) {
                                case HANGUP:
                                case TIMEOUT:
                                case REFUSE:
                                    remoteEnded = true;
                                    break;
                                case BUSYING:
                                    sendEvent(1000);
                                    remoteEnded = true;
                                    break;
                            }
                        }
                        EventBus.post(CallAction.valueOf(chatInfo.message));
                        break;

                    // Gifts from the peer are posted as parsed, without setting isSender.
                    case 2:
                        //GiftInfo.
                        EventBus.post(JsonUtil.fromJson(chatInfo.message, GiftInfo.class));
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        sendMessage(1, enabled ? CallAction.VIDEOON.name() : CallAction.VIDEOFF.name());
    }

    @Override
    public void connect() {
        // Called on the invited side; the 30 s timeout armed below posts FAILED unless
        // startBilling moves the state to BILLING first.
        manager.acceptInvite();
        state = CallState.CALLING;
        stopVibration();
        stopRingtone();
        startCallTimeout();
    }

    public boolean isManagedBy(CallController manager) {
        return this.manager == manager;
    }

    @Override
    public void cancel() {
        // Leaves state untouched and does not add the report to disposables, so close is still
        // needed to leave the channel.
        manager.refuseInvite();
        CallApi.postEvent105(buildCallParams());
    }

    @Override
    public void close() {
        // CLOSED returns at once, so repeated close calls do nothing; CALLING and BILLING fall
        // straight through to leaving the channel.
        switch (state) {
            case CLOSED:
                return;
            case INITIAL:
            case WAITING:
            case RINGING:
                // Only the inviting side has an invite to revoke; the invited side just stops its
                // alerts.
                if (connected) {
                    manager.revokeInvite();
                    if (mode == CallMode.NORMAL) {
                        sendEvent(1000);
                    }
                }
                stopVibration();
                stopRingtone();
                break;
            case REFUSED:
                stopVibration();
                stopRingtone();
                break;
        }
        manager.leaveChannel();

        state = CallState.CLOSED;
        // Disposes pending timers, the heartbeat and in-flight gift or billing requests so none
        // fires after close; clear leaves the container usable.
        disposables.clear();

        Map<String, Object> params = buildCallParams();
        // True when the caller ended the call: caller side with no remote end, or callee side with
        // a remote end. Example: connected=true, remoteEnded=false gives true; connected=true,
        // remoteEnded=true gives false.
        params.put("callerEnd", connected && !remoteEnded || !connected && remoteEnded);
        CallApi.postEvent103(params);

        //通话时长上报.
        if (connected && startTime > 0 && !reported) {
            // NORMAL calls always report; otherwise only with no free duration or past 60 s.
            // Example: freeDuration 30, a 45 s call is not reported, a 75 s call sends 75; integer
            // division turns 89999 ms into 89 s.
            if (mode == CallMode.NORMAL || self.freeDuration <= 0 || (
                    System.currentTimeMillis() - startTime) > 60 * 1000) {
                CallKitIMManager.sendCommand(peer.userId, 1002, (System.currentTimeMillis() - startTime) / 1000);
                reported = true;
            }
        }
    }

    @Override
    public void ring() {
        // Ringtone and vibration both read connected, so the caller hears call_wait without
        // vibration and the callee hears default1 with vibration.
        startRingtone();
        startVibration();
        state = CallState.RINGING;
    }

    @Override
    public void startBilling() {
        disposables.add(
                CallApi.sendEvent102(buildCallParams(), new ResponseObserver<RespInfo<String, Object>>() {
                    @Override
                    protected void onResult(RespInfo<String, Object> result, ResultCode code) {
                        // The payload goes through TextUtil.decode before JSON parsing; an empty
                        // result or null response posts the network error and FAILED.
                        if (result != null && result.data != null && !TextUtils.isEmpty(result.data.result)) {
                            String json = TextUtil.decode(result.data.result);
                            try {
                                if (Logger.isLoggable(Log.DEBUG)) {
                                    Logger.debug(getClass(), "tellCallStart : " + json);
                                }
                                JSONObject jsonObject = new JSONObject(json);
                                // A response with another eventType posts nothing and leaves the
                                // call as it is.
                                if (jsonObject.optInt("eventType") == 102) {
                                    JSONObject object = jsonObject.optJSONObject("result");
                                    if (object != null) {
                                        boolean start = object.optBoolean("start");
                                        if (!start) {
                                            EventBus.post(result.message);
                                            EventBus.post(CallAction.FAILED);
                                            if (Logger.isLoggable(Log.DEBUG)) {
                                                Logger.debug(getClass(), "tellCallStart response: start value is false");
                                            }
                                        } else {
                                            // startTime is set before "standard" is read;
                                            // getDouble throws when that key is missing, which
                                            // lands in the catch and posts FAILED.
                                            startTime = System.currentTimeMillis();
                                            long balance = object.optLong("balance");
                                            long dealTotal = object.optLong("deal");
                                            long calledBalance = object.optLong("calledBalance");
                                            double standard = object.getDouble("standard");
                                            if (standard != 0) {
                                                rate = (float) standard;
                                            }
                                            EventBus.post(new ChatStartEvent(balance, calledBalance, dealTotal));

                                            if (Logger.isLoggable(Log.DEBUG)) {
                                                Logger.debug(getClass(), "start balance: " + balance);
                                                Logger.debug(getClass(), "start calledBalance: " + calledBalance);
                                                Logger.debug(getClass(), "init deal: " + dealTotal);
                                            }
                                            // The heartbeat only starts once the server confirms
                                            // start.
                                            startHeartbeat();
                                        }
                                    } else {
                                        EventBus.post(result.message);
                                        EventBus.post(CallAction.FAILED);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.post(result.message);
                                EventBus.post(CallAction.FAILED);
                            }
                        } else {
                            EventBus.post(context.getString(R.string.network_error_msg));
                            EventBus.post(CallAction.FAILED);
                        }
                    }
                })
        );
        // Set as soon as the request is sent, before any response, which keeps the 30 s call
        // timeout from posting FAILED.
        state = CallState.BILLING;
    }

    public CallState getState() {
        return state;
    }

    @Override
    public PeerInfo getPeer() {
        return peer;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public String getSecret() {
        return peer.secret;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public float getRate() {
        return rate;
    }

    @Override
    public CallMode getMode() {
        // A null mode reads as NORMAL here, though the constructor timer and other checks use the
        // raw field.
        return mode == null ? CallMode.NORMAL : mode;
    }

    @Override
    public long getFreeDuration() {
        // The inviting side uses its own free duration, the invited side the peer's.
        return connected ? self.freeDuration : peer.freeDuration;
    }

    @Override
    public void onAccepted() {
        state = CallState.CALLING;
        EventBus.post(CallAction.ACCEPT);
        stopRingtone();
        startCallTimeout();
    }

    @Override
    public void onRefused() {
        // Only a ringing call becomes REFUSED and posts REFUSE; remoteEnded is set in every state.
        if (state == CallState.RINGING) {
            state = CallState.REFUSED;
            EventBus.post(CallAction.REFUSE);

            if (mode == CallMode.NORMAL) {
                sendEvent(1001);
            }
        }
        remoteEnded = true;
    }

    @Override
    public void onEnded() {
        // State is left unchanged; the UI is expected to react to HANGUP, and close then reports
        // the end.
        EventBus.post(CallAction.HANGUP);
        remoteEnded = true;
    }

    @Override
    public void onFailed() {
        EventBus.post("对方暂时无法接通");
        EventBus.post(CallAction.FAILED);
    }

    protected void startRingtone() {
        // Releases any previous player first, so calling ring twice leaves no second player
        // playing.
        stopRingtone();

        //Media player
        try {
            ringtonePlayer = new MediaPlayer();
            if (isConnected()) {
                ringtonePlayer
                        .setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/call_wait"));
            } else { //被叫响铃
                ringtonePlayer
                        .setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/default1"));
            }
            ringtonePlayer.setLooping(true);
            // Synchronous prepare of a bundled raw resource; any failure is printed and the call
            // goes on silent.
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void startVibration() {
        if (!connected) { //被叫振动
            stopVibration();

            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                // Android pattern of off and on times with repeat index 0: wait 200 ms, vibrate
                // 400 ms, wait 600 ms, then loop from the start until stopVibration.
                vibrator.vibrate(new long[]{200, 400, 600}, 0);
            }
        }
    }

    protected void startCallTimeout() {
        disposables.add(
                Observable
                        .timer(30, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(@NonNull Long aLong) {
                                // Fires only if billing never started within 30 s of connecting.
                                if (state == CallState.CALLING) {
                                    EventBus.post("通话异常，请稍后重试");
                                    EventBus.post(CallAction.FAILED);
                                }
                            }
                        })
        );
    }

    protected void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    protected void stopRingtone() {
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            // Releases native resources; nulling the field lets stopRingtone run again safely from
            // connect, close and startRingtone.
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    protected void startHeartbeat() {
        disposables.add(
                Observable
                        .interval(30, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(@NonNull Long aLong) {
                                CallApi.postEvent100(buildCallParams());
                            }
                        })
        );
    }

    protected Map<String, Object> buildCallParams() {
        // Caller's ids always go first: self when this side invited, the peer otherwise.
        return connected ?
                CallApi.buildCallParams(channel, self.userId, self.userNo, peer.userId, peer.userNo)
                :
                CallApi.buildCallParams(channel, peer.userId, peer.userNo, self.userId, self.userNo);
    }
}
