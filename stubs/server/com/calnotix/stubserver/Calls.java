package com.calnotix.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Video calls: tokens, call events and billing, gifts, random match, ratings. Call events come as
 * {data: AES text of the event (the kit's CryptoUtil key), targetTime}; the start answers in the same
 * cipher, the start of billing in Base64.
 */
public class Calls {
    public static final int OFFLINE = 50001;
    public static final int NO_BALANCE = 50003;
    /** The fee a minute of a user who set none. */
    public static final long DEFAULT_FEE = 100;
    /** The callee's share of the fee. */
    public static final double SHARE = 0.5;
    private static final byte[] KEY = "cK7#pL2q!vX9zR4m".getBytes(StandardCharsets.UTF_8);

    /** A call: its parties and fee, the events it got (101 on, 102 billing, 103 ended, 105 refused). */
    public static class CallRecord {
        public String channel;
        public String callerId;
        public String calleeId;
        public long fee;
        public int state = 101;
        public Boolean callerEnd;
        public boolean refused;

        public boolean active() {
            return state == 101 || state == 102;
        }
    }

    private final StubServer server;
    private final Map<String, CallRecord> calls = new LinkedHashMap<>();

    private Calls(StubServer server) {
        this.server = server;
    }

    static Calls register(StubServer server) {
        Calls area = new Calls(server);
        server.route("GET", "v1/call/signal/token", call -> Accounts.withCaller(server.accounts, call,
                u -> StubServer.ok(server.relay.issueSignalToken(u.user_id))));
        server.route("GET", "v1/call/im/token", call -> Accounts.withCaller(server.accounts, call,
                u -> StubServer.ok(server.relay.issueImToken(u.user_id))));
        server.route("POST", "v1/call/heartbeat", area::heartBeat);
        return area;
    }

    public synchronized CallRecord call(String channel) {
        return calls.get(channel);
    }

    /** The user's call in progress; null when there is none. */
    public synchronized CallRecord activeCall(String userId) {
        for (CallRecord call : calls.values()) {
            if (call.active() && (userId.equals(call.callerId) || userId.equals(call.calleeId))) return call;
        }
        return null;
    }

    private static long fee(Accounts.User user) {
        return user.live == null ? DEFAULT_FEE : user.live.fee_standard;
    }

    private Object heartBeat(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        return Accounts.withCaller(server.accounts, call, user -> {
            String text = decrypt(Accounts.str(body, "data"));
            if (text == null) return StubServer.fail(40002, "数据无效");
            JsonObject event = JsonParser.parseString(text).getAsJsonObject();
            int type = event.get("sessionType").getAsInt();
            if (type == 101) return start(user, event);
            synchronized (this) {
                CallRecord record = calls.get(Accounts.str(event, "channelName"));
                if (record == null || !user.user_id.equals(record.callerId) && !user.user_id.equals(record.calleeId)) {
                    return StubServer.fail(40004, "通话不存在");
                }
                if (type == 102 && record.state == 101) {
                    record.state = 102;
                    Map<String, Object> result = new HashMap<>();
                    result.put("start", true);
                    result.put("balance", server.accounts.user(record.callerId).total_balance);
                    result.put("calledBalance", server.accounts.user(record.calleeId).total_balance);
                    result.put("deal", record.fee);
                    result.put("standard", SHARE);
                    String reply = StubServer.GSON.toJson(eventReply(102, result));
                    return StubServer.ok(Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
                }
                if (type == 105) record.refused = true;
                if ((type == 103 || type == 105) && record.active()) {
                    if (event.has("callerEnd")) record.callerEnd = event.get("callerEnd").getAsBoolean();
                    record.state = type;
                }
                return StubServer.ok(true);
            }
        });
    }

    private synchronized Object start(Accounts.User caller, JsonObject event) throws Exception {
        Accounts.User callee = server.accounts.user(Accounts.str(event, "desUserId"));
        if (!caller.user_id.equals(Accounts.str(event, "userId")) || callee == null || callee == caller) {
            return StubServer.fail(40004, "用户不存在");
        }
        if (!server.relay.isOnline(callee.user_id)) return StubServer.fail(OFFLINE, "对方不在线");
        long fee = fee(callee);
        if (caller.total_balance < fee) return StubServer.fail(NO_BALANCE, "余额不足");
        CallRecord record = new CallRecord();
        record.channel = "call-" + UUID.randomUUID();
        record.callerId = caller.user_id;
        record.calleeId = callee.user_id;
        record.fee = fee;
        calls.put(record.channel, record);
        Map<String, Object> result = new HashMap<>();
        result.put("channelName", record.channel);
        result.put("channelKey", UUID.randomUUID().toString());
        result.put("targetChannelKey", UUID.randomUUID().toString());
        return StubServer.ok(encrypt(StubServer.GSON.toJson(eventReply(101, result))));
    }

    private static Map<String, Object> eventReply(int type, Object result) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("eventType", type);
        reply.put("result", result);
        return reply;
    }

    private static String encrypt(String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Null when the text is not something encrypt made. */
    private static String decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
