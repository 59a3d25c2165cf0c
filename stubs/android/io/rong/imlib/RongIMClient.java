/*
 * Stand-in for RongCloud IMLib 2.x's RongIMClient (not served for this build): connects the user
 * to the relay of the server stand-in (see io.agora.RelayClient) with a token the server issued,
 * and passes private messages (MessageTag value + encode() bytes) between users; messages to a user
 * who isn't connected wait for the next connect. A new connect of the same user kicks the older
 * client (KICKED_OFFLINE_BY_OTHER_CLIENT). Requests and callbacks run in order on the IM thread,
 * which init() starts.
 */
package io.rong.imlib;

import android.content.Context;

import com.google.gson.JsonObject;

import io.agora.RelayClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Map<String, Class<? extends MessageContent>> TYPES = new ConcurrentHashMap<>();
    private static volatile OnReceiveMessageListener receiveListener;
    private static volatile ConnectionStatusListener statusListener;

    /** The IM thread; null until init(). */
    private volatile RelayClient.Worker mLibHandler;
    private volatile ConnectionStatusListener.ConnectionStatus status =
            ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    private String session;
    private String userId;

    private final RelayClient.Sink sink = new RelayClient.Sink() {
        @Override
        public void onEvent(String from, JsonObject event, int left) {
            if (!from.equals(session)) return;
            if ("kicked".equals(RelayClient.str(event, "type"))) {
                session = null;
                setStatus(ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
            } else if ("message".equals(RelayClient.str(event, "type"))) {
                String sender = RelayClient.str(event, "sender");
                Message message = Message.obtain(sender, Conversation.ConversationType.PRIVATE,
                        decode(RelayClient.str(event, "tag"), Base64.getDecoder().decode(RelayClient.str(event, "data"))));
                message.setSenderUserId(sender);
                OnReceiveMessageListener listener = receiveListener;
                if (listener != null) listener.onReceived(message, left);
            }
        }

        @Override
        public void onClosed(String from, boolean lost) {
            if (from.equals(session)) {
                session = null;
                setStatus(lost ? ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE
                        : ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
            }
        }
    };

    public interface OnReceiveMessageListener {
        /** left: messages still to come in this batch. */
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        /**
         * Only five values, while RongCloud's ConnectionStatus also has others such as
         * TOKEN_INCORRECT.
         */
        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
        }
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    /**
     * Only four codes, where RongCloud's ErrorCode has many more.
     */
    public enum ErrorCode {
        IPC_DISCONNECT(-2, "IM client not initialized"),
        RC_NET_CHANNEL_INVALID(30001, "not connected"),
        RC_NET_UNAVAILABLE(30002, "network unavailable"),
        PARAMETER_ERROR(33003, "bad message");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Context and appKey are ignored, where RongCloud's init uses the appKey to pick the app. Here
     * the call only starts the IM thread, and only on its first run.
     */
    public static void init(Context context, String appKey) {
        synchronized (INSTANCE) {
            if (INSTANCE.mLibHandler == null) {
                RelayClient.Worker worker = new RelayClient.Worker("rong-im");
                worker.start();
                INSTANCE.mLibHandler = worker;
            }
        }
    }

    public static void registerMessageType(Class<? extends MessageContent> type) throws AnnotationNotFoundException {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) throw new AnnotationNotFoundException(type.getName() + " has no @MessageTag");
        TYPES.put(tag.value(), type);
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void connect(final String token, final ConnectCallback callback) {
        final RongIMClient im = INSTANCE;
        RelayClient.Worker worker = im.mLibHandler;
        if (worker == null) {
            callback.onError(ErrorCode.IPC_DISCONNECT);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                im.drop();
                im.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
                JsonObject body = new JsonObject();
                body.addProperty("token", token);
                JsonObject reply;
                try {
                    reply = RelayClient.post("relay/im/connect", body);
                } catch (IOException e) {
                    im.setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
                    callback.onError(ErrorCode.RC_NET_UNAVAILABLE);
                    return;
                }
                if (reply.has("error")) {
                    im.setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
                    callback.onTokenIncorrect();
                    return;
                }
                im.session = RelayClient.str(reply, "session");
                im.userId = RelayClient.str(reply, "userId");
                RelayClient.listen(im.session, im.mLibHandler, im.sink);
                im.setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                callback.onSuccess(im.userId);
            }
        });
    }

    public void logout() {
        RelayClient.Worker worker = mLibHandler;
        if (worker == null) return;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    drop();
                    setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
                }
            }
        });
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /**
     * pushContent and pushData are ignored, whereas RongCloud uses them for the push notification
     * sent to a receiver who is offline.
     */
    public void sendMessage(final Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        RelayClient.Worker worker = mLibHandler;
        if (worker == null) {
            if (callback != null) callback.onError(message, ErrorCode.IPC_DISCONNECT);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                MessageContent content = message.getContent();
                MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
                byte[] data = tag == null ? null : content.encode();
                ErrorCode error = ErrorCode.PARAMETER_ERROR;
                if (data != null && message.getTargetId() != null) {
                    message.setSenderUserId(userId);
                    if (callback != null) callback.onAttached(message);
                    error = send(message.getTargetId(), tag.value(), data);
                }
                if (callback == null) return;
                if (error == null) callback.onSuccess(message);
                else callback.onError(message, error);
            }
        });
    }

    /** Null when the relay took the message. */
    private ErrorCode send(String target, String tag, byte[] data) {
        if (session == null) return ErrorCode.RC_NET_CHANNEL_INVALID;
        JsonObject body = new JsonObject();
        body.addProperty("session", session);
        body.addProperty("op", "message");
        body.addProperty("target", target);
        body.addProperty("tag", tag);
        body.addProperty("data", Base64.getEncoder().encodeToString(data));
        try {
            return RelayClient.post("relay/send", body).has("error") ? ErrorCode.RC_NET_CHANNEL_INVALID : null;
        } catch (IOException e) {
            return ErrorCode.RC_NET_UNAVAILABLE;
        }
    }

    /** Ends the current session at the relay without telling the listeners. */
    private void drop() {
        if (session == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("session", session);
        body.addProperty("op", "logout");
        session = null;
        userId = null;
        try {
            RelayClient.post("relay/send", body);
        } catch (IOException ignored) {
        }
    }

    private static MessageContent decode(String tag, byte[] data) {
        Class<? extends MessageContent> type = tag == null ? null : TYPES.get(tag);
        if (type == null) return null;
        try {
            return type.getConstructor(byte[].class).newInstance(data);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setStatus(ConnectionStatusListener.ConnectionStatus status) {
        this.status = status;
        ConnectionStatusListener listener = statusListener;
        if (listener != null) listener.onChanged(status);
    }
}
