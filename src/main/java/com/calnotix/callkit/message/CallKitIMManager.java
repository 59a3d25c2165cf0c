/*
 * Wires the app to the RongCloud IM client. init registers CommandMessage as a custom type, routes
 * received CommandMessages to CallManager.handleCommand and reacts to being kicked offline by
 * another client. connect, reconnect and fetchTokenAndConnect open the session with a cached or
 * freshly fetched token, and sendCommand pushes call commands to a peer. Tokens are cached per
 * user in AccountStore, and reconnect tries the cache before asking the server. The static
 * reconnectCount, reset by init, caps retries after an incorrect token.
 */
package com.calnotix.callkit.message;

import android.content.Context;
import android.text.TextUtils;

import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.event.KickOffEvent;
import com.calnotix.callkit.bean.event.NotifyEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.Logger;

import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class CallKitIMManager {

    private static int reconnectCount = 0;

    public static void logout() {
        RongIMClient.getInstance().logout();
    }

    public static void init(Context context) {
        String key = "YOUR_RONGCLOUD_APP_KEY";
        RongIMClient.init(context, key);
        try {
            // If registration fails the error is only logged, and init goes on to install the
            // listeners.
            RongIMClient.registerMessageType(CommandMessage.class);
        } catch (AnnotationNotFoundException e) {
            e.printStackTrace();
        }
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                // Returns true only for CommandMessage content; null or any other content is
                // reported as unhandled.
                boolean handled = false;
                MessageContent content = message.getContent();
                if (content == null) {
                    // ignored
                } else if (content instanceof CommandMessage) {
                    CallManager.handleCommand((CommandMessage) content);
                    handled = true;
                } else {
                    // ignored
                }
                return handled;
            }
        });
        reconnectCount = 0;
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
                // Only KICKED_OFFLINE_BY_OTHER_CLIENT is acted on; every other status is ignored.
                switch (status) {
                    case KICKED_OFFLINE_BY_OTHER_CLIENT:
                        try {
                            // Logout errors are swallowed so that KickOffEvent is still posted.
                            SdkHelper.logout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        EventBus.post(new KickOffEvent());
                        break;
                }
            }
        });
    }

    public static void connect(final Context context, String token) {
        RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                Logger.debug("IMModel", "RongIM connect success: " + userId);
                EventBus.post(new NotifyEvent(10002));
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                Logger.debug("IMModel", "RongIM connect error: " + e.getMessage());
            }

            @Override
            public void onTokenIncorrect() {
                Logger.debug("IMModel", "onTokenIncorrect");
                // Clearing the cached token makes the following reconnect take the fetch path
                // instead of reusing the rejected token.
                AccountStore.saveImToken(context, UserInfo.MINE.user_id, null);
                // This gives at most three retries per init: with the count at 0, 1 or 2 it
                // increments and retries, and at 3 it stops.
                if (reconnectCount < 3) {
                    reconnectCount++;
                    reconnect(context);
                }
            }
        });
    }

    public static void sendCommand(String targetId, int code, long callId) {
        CommandPayload payload = new CommandPayload(code, callId);
        // Addressed as a private one-to-one message to targetId.
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, payload);
        // All three send callbacks are empty, so this method returns before delivery and reports
        // no outcome.
        RongIMClient.getInstance().sendMessage(message, "", null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    public static void reconnect(Context context) {
        // Guests never connect.
        if (!UserInfo.MINE.isGuest()) {
            String token = AccountStore.getImToken(context, UserInfo.MINE.user_id);
            // A cached token is tried first; with none, a new one is fetched from the server.
            if (!TextUtils.isEmpty(token)) {
                connect(context, token);
            } else {
                fetchTokenAndConnect(context);
            }
        }
    }

    public static void fetchTokenAndConnect(final Context context) {
        ResponseObserver.applySchedulers(DataService.API.getRongCloudToken())
                .subscribe(new ResponseObserver<RespInfo<String, Object>>() {
                    @Override
                    protected void onResult(RespInfo<String, Object> respInfo, ResultCode code) {
                        // A missing or empty token leaves the session unconnected and caches
                        // nothing.
                        if (respInfo == null || respInfo.data == null ||
                                TextUtils.isEmpty(respInfo.data.result)) {

                        } else {
                            // The token is cached before connecting so that a later reconnect can
                            // reuse it.
                            AccountStore.saveImToken(context, UserInfo.MINE.user_id, respInfo.data.result);
                            connect(context, respInfo.data.result);
                        }
                    }
                });
    }

    public static boolean isConnected(Context context) {
        boolean connected = RongIMClient.getInstance().getCurrentConnectionStatus() ==
                RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
        // This check has a side effect: when disconnected it starts a reconnect, yet still returns
        // false for this call.
        if (!connected) {
            reconnect(context);
        }
        return connected;
    }
}
