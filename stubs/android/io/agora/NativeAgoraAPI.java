/*
 * Stand-in for Agora signalling 1.x's NativeAgoraAPI (not served for this build): logs the account
 * in to the relay of the server stand-in (see RelayClient) and passes invites, channel joins/leaves
 * and messages between accounts. Requests and callbacks run in order on its own thread, which
 * start() starts (calls before it wait). login2 makes one attempt (no retries). Codes:
 * onLoginFailed 206 token not issued for the account, 203 relay unreachable; onLogout 101 own
 * logout, 103 logged in elsewhere, 102 relay lost; NOT_LOGGED_IN for sends while logged out.
 */
package io.agora;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

public class NativeAgoraAPI implements IAgoraAPI {
    static final int UNREACHABLE = 203;
    static final int CONNECTION_LOST = 102;
    static final int NOT_LOGGED_IN = 1;

    private final RelayClient.Worker worker = new RelayClient.Worker("agora-signal");
    private volatile ICallBack callback;
    private volatile int online;
    private String session;
    private int logins;

    private final RelayClient.Sink sink = new RelayClient.Sink() {
        @Override
        public void onEvent(String from, JsonObject event, int left) {
            if (from.equals(session)) dispatch(event);
        }

        @Override
        public void onClosed(String from, boolean lost) {
            if (from.equals(session)) {
                session = null;
                online = 0;
                if (lost && callback != null) callback.onLogout(CONNECTION_LOST);
            }
        }
    };

    public void callbackSet(ICallBack callback) {
        this.callback = callback;
    }

    public void start() {
        worker.start();
    }

    public void login2(String appId, final String account, final String token, int uid, String deviceId,
                       int retrySec, int retryCount) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                drop();
                JsonObject body = new JsonObject();
                body.addProperty("account", account);
                body.addProperty("token", token);
                JsonObject reply;
                try {
                    reply = RelayClient.post("relay/signal/login", body);
                } catch (IOException e) {
                    if (callback != null) callback.onLoginFailed(UNREACHABLE);
                    return;
                }
                if (reply.has("error")) {
                    if (callback != null) callback.onLoginFailed(RelayClient.num(reply, "error"));
                    return;
                }
                session = RelayClient.str(reply, "session");
                online = 1;
                RelayClient.listen(session, worker, sink);
                if (callback != null) callback.onLoginSuccess(RelayClient.num(reply, "uid"), ++logins);
            }
        });
    }

    /** Ends the current session without telling the callback (a new login replaces it). */
    private void drop() {
        if (session != null) {
            try {
                RelayClient.post("relay/send", request("logout"));
            } catch (IOException ignored) {
            }
            session = null;
            online = 0;
        }
    }

    public void logout() {
        online = 0;
        send(null, "logout");
    }

    public int isOnline() {
        return online;
    }

    public void channelInviteUser2(final String channel, final String account, String extra) {
        send(new Runnable() {
            @Override
            public void run() {
                callback.onInviteFailed(channel, account, 0, NOT_LOGGED_IN);
            }
        }, "invite", "channel", channel, "account", account, "extra", extra);
    }

    public void channelJoin(final String channel) {
        send(new Runnable() {
            @Override
            public void run() {
                callback.onChannelJoinFailed(channel, NOT_LOGGED_IN);
            }
        }, "join", "channel", channel);
    }

    public void channelInviteAccept(String channel, String account, int uid) {
        send(null, "accept", "channel", channel, "account", account);
    }

    public void channelInviteRefuse(String channel, String account, int uid) {
        send(null, "refuse", "channel", channel, "account", account);
    }

    public void channelInviteEnd(String channel, String account, int uid) {
        send(null, "end", "channel", channel, "account", account);
    }

    public void channelLeave(String channel) {
        send(null, "leave", "channel", channel);
    }

    public void messageInstantSend(String account, int uid, String msg, String msgId) {
        send(sendError(msgId), "instant", "account", account, "msg", msg, "msgId", msgId);
    }

    public void messageChannelSend(String channel, String msg, String msgId) {
        send(sendError(msgId), "channelMsg", "channel", channel, "msg", msg, "msgId", msgId);
    }

    private Runnable sendError(final String msgId) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onMessageSendError(msgId, NOT_LOGGED_IN);
            }
        };
    }

    /** Sends the op on the worker; failed runs when logged out or the relay can't be reached. */
    private void send(final Runnable failed, final String op, final String... fields) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    try {
                        RelayClient.post("relay/send", request(op, fields));
                        return;
                    } catch (IOException ignored) {
                    }
                }
                if (failed != null && callback != null) failed.run();
            }
        });
    }

    private JsonObject request(String op, String... fields) {
        JsonObject body = new JsonObject();
        body.addProperty("session", session);
        body.addProperty("op", op);
        for (int i = 0; i + 1 < fields.length; i += 2) body.addProperty(fields[i], fields[i + 1]);
        return body;
    }

    private void dispatch(JsonObject event) {
        ICallBack cb = callback;
        if (cb == null) return;
        String channel = RelayClient.str(event, "channel");
        String account = RelayClient.str(event, "account");
        int uid = RelayClient.num(event, "uid");
        int ecode = RelayClient.num(event, "ecode");
        switch (RelayClient.str(event, "type")) {
            case "onLogout":
                session = null;
                online = 0;
                cb.onLogout(ecode);
                break;
            case "onInviteReceived":
                cb.onInviteReceived(channel, account, uid, RelayClient.str(event, "extra"));
                break;
            case "onInviteReceivedByPeer":
                cb.onInviteReceivedByPeer(channel, account, uid);
                break;
            case "onInviteAcceptedByPeer":
                cb.onInviteAcceptedByPeer(channel, account, uid);
                break;
            case "onInviteRefusedByPeer":
                cb.onInviteRefusedByPeer(channel, account, uid);
                break;
            case "onInviteEndByPeer":
                cb.onInviteEndByPeer(channel, account, uid);
                break;
            case "onInviteEndByMyself":
                cb.onInviteEndByMyself(channel, account, uid);
                break;
            case "onInviteFailed":
                cb.onInviteFailed(channel, account, uid, ecode);
                break;
            case "onChannelJoined":
                cb.onChannelJoined(channel);
                break;
            case "onChannelLeaved":
                cb.onChannelLeaved(channel, ecode);
                break;
            case "onChannelUserJoined":
                cb.onChannelUserJoined(account, uid);
                break;
            case "onChannelUserLeaved":
                cb.onChannelUserLeaved(account, uid);
                break;
            case "onChannelUserList":
                JsonArray accounts = event.getAsJsonArray("accounts");
                JsonArray uids = event.getAsJsonArray("uids");
                String[] names = new String[accounts.size()];
                int[] ids = new int[uids.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = accounts.get(i).getAsString();
                    ids[i] = uids.get(i).getAsInt();
                }
                cb.onChannelUserList(names, ids);
                break;
            case "onMessageInstantReceive":
                cb.onMessageInstantReceive(account, uid, RelayClient.str(event, "msg"));
                break;
            case "onMessageChannelReceive":
                cb.onMessageChannelReceive(channel, account, uid, RelayClient.str(event, "msg"));
                break;
            case "onMessageSendSuccess":
                cb.onMessageSendSuccess(RelayClient.str(event, "msgId"));
                break;
            case "onMessageSendError":
                cb.onMessageSendError(RelayClient.str(event, "msgId"), ecode);
                break;
        }
    }
}
