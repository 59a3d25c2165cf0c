/*
 * Relay behind the stand-ins for Agora signalling, RongCloud IM and Agora RTC: keeps who is logged
 * in / connected / in which channel, and queues each session's events (JSON objects whose "type" is
 * the SDK callback's name and whose other fields are its arguments).
 *
 * HTTP (all JSON): POST relay/signal/login {account, token} -> {session, uid} | {error: 206};
 * POST relay/im/connect {token} -> {session, userId} | {error: "token"};
 * POST relay/rtc/join {channel, uid (0 = assign), video} -> {session, uid};
 * POST relay/send {session, op, ...} -> {ok} | {error}; GET relay/poll?session=&wait=ms ->
 * {events: [...], closed} (waits at most 1 s for an event).
 * Ops - signalling: invite {channel, account, extra}, accept/refuse/end {channel, account},
 * join/leave {channel}, instant {account, msg, msgId}, channelMsg {channel, msg, msgId}, logout;
 * IM: message {target, tag, data (base64 of encode())}, logout; RTC: muteVideo {muted}, leave.
 * IM events: message {sender, tag, data}, kicked. IM messages to a user who isn't connected wait
 * for the user's next connect.
 *
 * Tests play a peer in-process: signalPeer/imPeer/rtcPeer give a Peer that sends the same ops and
 * takes its events, e.g. peer.send("accept", "channel", "c1", "account", "alice");
 * peer.take("onInviteAcceptedByPeer", 2000).
 */
package com.calnotix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SignalRelay {
    /** onLoginFailed code for a token not issued for the account. */
    public static final int TOKEN_INVALID = 206;
    /** onLogout code when the account logs in again elsewhere. */
    public static final int KICKED = 103;
    /** onLogout code for the client's own logout. */
    public static final int LOGGED_OUT = 101;
    /** onInviteFailed / onMessageSendError code when the peer isn't logged in. */
    public static final int PEER_OFFLINE = 404;
    static final long MAX_WAIT = 1000;
    static final int VIDEO_WIDTH = 640;
    static final int VIDEO_HEIGHT = 480;

    static class Session {
        final String id = UUID.randomUUID().toString();
        final String kind;
        final String account;
        final int uid;
        final ArrayDeque<JsonObject> events = new ArrayDeque<>();
        final Set<String> channels = new LinkedHashSet<>();
        boolean video;
        boolean closed;

        Session(String kind, String account, int uid) {
            this.kind = kind;
            this.account = account;
            this.uid = uid;
        }
    }

    private final Map<String, String> signalTokens = new HashMap<>();
    private final Map<String, String> imTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> signalIn = new HashMap<>();
    private final Map<String, Session> imIn = new HashMap<>();
    private final Map<String, Set<Session>> channels = new HashMap<>();
    private final Map<String, List<JsonObject>> imInbox = new HashMap<>();
    private final Map<String, Integer> uids = new HashMap<>();
    private int nextUid = 1000;

    public static SignalRelay register(StubServer server) {
        final SignalRelay relay = new SignalRelay();
        server.route("POST", "relay/signal/login", call -> {
            JsonObject body = call.json();
            return relay.signalLogin(str(body, "account"), str(body, "token"));
        });
        server.route("POST", "relay/im/connect", call -> relay.imConnect(str(call.json(), "token")));
        server.route("POST", "relay/rtc/join", call -> {
            JsonObject body = call.json();
            return relay.rtcJoin(str(body, "channel"), body.has("uid") ? body.get("uid").getAsInt() : 0,
                    body.has("video") && body.get("video").getAsBoolean());
        });
        server.route("POST", "relay/send", call -> {
            JsonObject body = call.json();
            return relay.send(str(body, "session"), body);
        });
        server.route("GET", "relay/poll", call -> {
            String wait = call.query.get("wait");
            return relay.poll(call.query.get("session"), wait == null ? MAX_WAIT : Long.parseLong(wait));
        });
        return relay;
    }

    public synchronized String issueSignalToken(String account) {
        String token = "sig-" + UUID.randomUUID();
        signalTokens.put(token, account);
        return token;
    }

    public synchronized String issueImToken(String account) {
        String token = "im-" + UUID.randomUUID();
        imTokens.put(token, account);
        return token;
    }

    /** Logged in to signalling or connected to IM. */
    public synchronized boolean isOnline(String account) {
        return signalIn.containsKey(account) || imIn.containsKey(account);
    }

    public synchronized Peer signalPeer(String account) {
        return new Peer(openSignal(account));
    }

    public synchronized Peer imPeer(String account) {
        return new Peer(openIm(account));
    }

    public synchronized Peer rtcPeer(String channel, int uid, boolean video) {
        return new Peer(openRtc(channel, uid, video));
    }

    /** A session played by a test: sends ops as its client would and takes its events. */
    public class Peer {
        public final String account;
        public final int uid;
        private final Session session;

        Peer(Session session) {
            this.session = session;
            this.account = session.account;
            this.uid = session.uid;
        }

        /** fields are name/value pairs, as in the HTTP op. Returns the reply ({ok} or {error}). */
        public JsonObject send(String op, Object... fields) {
            JsonObject body = new JsonObject();
            body.addProperty("op", op);
            for (int i = 0; i + 1 < fields.length; i += 2) {
                body.add((String) fields[i], StubServer.GSON.toJsonTree(fields[i + 1]));
            }
            return SignalRelay.this.send(session.id, body);
        }

        public JsonObject sendMessage(String target, String tag, byte[] data) {
            return send("message", "target", target, "tag", tag, "data", Base64.getEncoder().encodeToString(data));
        }

        /** The next event, or null after timeoutMs. */
        public JsonObject take(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (SignalRelay.this) {
                while (session.events.isEmpty()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) return null;
                    SignalRelay.this.wait(left);
                }
                return session.events.poll();
            }
        }

        /** The next event of this type (skipping others), or null after timeoutMs. */
        public JsonObject take(String type, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            JsonObject event;
            while ((event = take(Math.max(1, end - System.currentTimeMillis()))) != null) {
                if (type.equals(str(event, "type"))) return event;
            }
            return null;
        }
    }

    /** The bytes of an IM "message" event. */
    public static byte[] data(JsonObject event) {
        return Base64.getDecoder().decode(str(event, "data"));
    }

    public static String text(JsonObject event) {
        return new String(data(event), StandardCharsets.UTF_8);
    }

    synchronized JsonObject signalLogin(String account, String token) {
        JsonObject reply = new JsonObject();
        if (account == null || token == null || !account.equals(signalTokens.get(token))) {
            reply.addProperty("error", TOKEN_INVALID);
            return reply;
        }
        Session session = openSignal(account);
        reply.addProperty("session", session.id);
        reply.addProperty("uid", session.uid);
        return reply;
    }

    synchronized JsonObject imConnect(String token) {
        JsonObject reply = new JsonObject();
        String account = token == null ? null : imTokens.get(token);
        if (account == null) {
            reply.addProperty("error", "token");
            return reply;
        }
        Session session = openIm(account);
        reply.addProperty("session", session.id);
        reply.addProperty("userId", account);
        return reply;
    }

    synchronized JsonObject rtcJoin(String channel, int uid, boolean video) {
        Session session = openRtc(channel, uid, video);
        JsonObject reply = new JsonObject();
        reply.addProperty("session", session.id);
        reply.addProperty("uid", session.uid);
        return reply;
    }

    private Session openSignal(String account) {
        Session old = signalIn.get(account);
        if (old != null) close(old, event("onLogout", "ecode", KICKED));
        Integer uid = uids.get(account);
        if (uid == null) uids.put(account, uid = nextUid++);
        Session session = new Session("signal", account, uid);
        sessions.put(session.id, session);
        signalIn.put(account, session);
        return session;
    }

    private Session openIm(String account) {
        Session old = imIn.get(account);
        if (old != null) close(old, event("kicked"));
        Session session = new Session("im", account, 0);
        sessions.put(session.id, session);
        imIn.put(account, session);
        List<JsonObject> waiting = imInbox.remove(account);
        if (waiting != null) session.events.addAll(waiting);
        return session;
    }

    private Session openRtc(String channel, int uid, boolean video) {
        Session session = new Session("rtc", null, uid != 0 ? uid : nextUid++);
        session.video = video;
        sessions.put(session.id, session);
        String key = "rtc:" + channel;
        for (Session other : members(key)) {
            emit(other, event("onUserJoined", "uid", session.uid));
            if (video) emit(other, videoDecoded(session.uid));
            emit(session, event("onUserJoined", "uid", other.uid));
            if (other.video) emit(session, videoDecoded(other.uid));
        }
        members(key).add(session);
        session.channels.add(key);
        return session;
    }

    /**
     * The size is always VIDEO_WIDTH by VIDEO_HEIGHT, whatever the joining side sends, and there
     * is no elapsed field. Agora's onFirstRemoteVideoDecoded gives the decoded stream's own width
     * and height plus the elapsed time.
     */
    private JsonObject videoDecoded(int uid) {
        return event("onFirstRemoteVideoDecoded", "uid", uid, "width", VIDEO_WIDTH, "height", VIDEO_HEIGHT);
    }

    synchronized JsonObject send(String id, JsonObject body) {
        JsonObject reply = new JsonObject();
        Session from = id == null ? null : sessions.get(id);
        if (from == null || from.closed) {
            reply.addProperty("error", "session");
            return reply;
        }
        String op = str(body, "op");
        String channel = str(body, "channel");
        String account = str(body, "account");
        Session to = account == null ? null : signalIn.get(account);
        if ("logout".equals(op) || "leave".equals(op) && "rtc".equals(from.kind)) {
            close(from, "signal".equals(from.kind) ? event("onLogout", "ecode", LOGGED_OUT) : null);
        } else if ("invite".equals(op)) {
            if (to == null) {
                emit(from, event("onInviteFailed", "channel", channel, "account", account, "uid", 0,
                        "ecode", PEER_OFFLINE));
            } else {
                emit(to, event("onInviteReceived", "channel", channel, "account", from.account,
                        "uid", from.uid, "extra", str(body, "extra")));
                emit(from, event("onInviteReceivedByPeer", "channel", channel, "account", account, "uid", to.uid));
            }
        } else if ("accept".equals(op) || "refuse".equals(op)) {
            if (to != null) {
                emit(to, event("accept".equals(op) ? "onInviteAcceptedByPeer" : "onInviteRefusedByPeer",
                        "channel", channel, "account", from.account, "uid", from.uid));
            }
        } else if ("end".equals(op)) {
            if (to != null) {
                emit(to, event("onInviteEndByPeer", "channel", channel, "account", from.account, "uid", from.uid));
            }
            emit(from, event("onInviteEndByMyself", "channel", channel, "account", account,
                    "uid", to == null ? 0 : to.uid));
        } else if ("join".equals(op)) {
            joinSignal(from, channel);
        } else if ("leave".equals(op)) {
            if (leave(from, "signal:" + channel)) {
                emit(from, event("onChannelLeaved", "channel", channel, "ecode", 0));
            }
        } else if ("instant".equals(op)) {
            if (to == null) {
                emit(from, event("onMessageSendError", "msgId", str(body, "msgId"), "ecode", PEER_OFFLINE));
            } else {
                emit(to, event("onMessageInstantReceive", "account", from.account, "uid", from.uid,
                        "msg", str(body, "msg")));
                emit(from, event("onMessageSendSuccess", "msgId", str(body, "msgId")));
            }
        } else if ("channelMsg".equals(op)) {
            for (Session other : members("signal:" + channel)) {
                if (other != from) {
                    emit(other, event("onMessageChannelReceive", "channel", channel, "account", from.account,
                            "uid", from.uid, "msg", str(body, "msg")));
                }
            }
            emit(from, event("onMessageSendSuccess", "msgId", str(body, "msgId")));
        } else if ("message".equals(op)) {
            String target = str(body, "target");
            JsonObject message = event("message", "sender", from.account, "tag", str(body, "tag"),
                    "data", str(body, "data"));
            Session peer = target == null ? null : imIn.get(target);
            if (peer != null) {
                emit(peer, message);
            } else if (target != null) {
                List<JsonObject> inbox = imInbox.get(target);
                if (inbox == null) imInbox.put(target, inbox = new ArrayList<>());
                inbox.add(message);
            }
        } else if ("muteVideo".equals(op)) {
            boolean muted = body.get("muted").getAsBoolean();
            for (String key : from.channels) {
                for (Session other : members(key)) {
                    if (other != from) emit(other, event("onUserMuteVideo", "uid", from.uid, "muted", muted));
                }
            }
        } else {
            reply.addProperty("error", "op " + op);
            return reply;
        }
        reply.addProperty("ok", true);
        return reply;
    }

    private void joinSignal(Session from, String channel) {
        String key = "signal:" + channel;
        Set<Session> members = members(key);
        if (members.add(from)) {
            from.channels.add(key);
            for (Session other : members) {
                if (other != from) emit(other, event("onChannelUserJoined", "account", from.account, "uid", from.uid));
            }
        }
        JsonArray accounts = new JsonArray();
        JsonArray ids = new JsonArray();
        for (Session member : members) {
            accounts.add(member.account);
            ids.add(member.uid);
        }
        emit(from, event("onChannelJoined", "channel", channel));
        emit(from, event("onChannelUserList", "accounts", accounts, "uids", ids));
    }

    /** Removes the session from the channel, telling the others; false if it wasn't in it. */
    private boolean leave(Session from, String key) {
        if (!members(key).remove(from)) return false;
        from.channels.remove(key);
        for (Session other : members(key)) {
            emit(other, "rtc".equals(from.kind) ? event("onUserOffline", "uid", from.uid, "reason", 0)
                    : event("onChannelUserLeaved", "account", from.account, "uid", from.uid));
        }
        if (members(key).isEmpty()) channels.remove(key);
        return true;
    }

    private void close(Session session, JsonObject last) {
        for (String key : new ArrayList<>(session.channels)) leave(session, key);
        if (session.account != null) {
            signalIn.remove(session.account, session);
            imIn.remove(session.account, session);
        }
        if (last != null) emit(session, last);
        session.closed = true;
        notifyAll();
    }

    synchronized JsonObject poll(String id, long wait) throws InterruptedException {
        Session session = id == null ? null : sessions.get(id);
        long end = System.currentTimeMillis() + Math.min(Math.max(wait, 0), MAX_WAIT);
        while (session != null && session.events.isEmpty() && !session.closed) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) break;
            wait(left);
        }
        JsonArray events = new JsonArray();
        while (session != null && !session.events.isEmpty()) events.add(session.events.poll());
        boolean closed = session == null || session.closed;
        if (closed && session != null) sessions.remove(id);
        JsonObject reply = new JsonObject();
        reply.add("events", events);
        reply.addProperty("closed", closed);
        return reply;
    }

    private Set<Session> members(String key) {
        Set<Session> members = channels.get(key);
        if (members == null) channels.put(key, members = new LinkedHashSet<>());
        return members;
    }

    private void emit(Session session, JsonObject event) {
        if (!session.closed) {
            session.events.add(event);
            notifyAll();
        }
    }

    private static JsonObject event(String type, Object... fields) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            Object value = fields[i + 1];
            event.add((String) fields[i], value instanceof JsonElement ? (JsonElement) value
                    : StubServer.GSON.toJsonTree(value));
        }
        return event;
    }

    static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
