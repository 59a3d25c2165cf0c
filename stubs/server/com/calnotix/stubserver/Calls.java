/* Part of the server stand-in (see StubServer): the app's own servers can't be had here. */
package com.calnotix.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Video calls: tokens, call events and billing, gifts, random match, ratings. Call events come as
 * {data: AES text of the event (the kit's CryptoUtil key), targetTime}; the start answers in the same
 * cipher, the start of billing in Base64. Billing: the caller owes the fee for the first minute when
 * paid time starts, then half of it for each 30 s block, from the heartbeat (100) that begins it; each
 * party beats every 30 s, a random call's free time comes first. The end (103) settles what is owed,
 * and the callee earns the share.
 */
public class Calls {
    public static final int OFFLINE = 50001;
    public static final int NO_BALANCE = 50003;
    /** The fee a minute of a user who set none. */
    public static final long DEFAULT_FEE = 100;
    /** The callee's share of the fee. */
    public static final double SHARE = 0.5;
    /** A random call's free time in s, and the free random calls a user has. */
    public static final long FREE_SECONDS = 60;
    public static final int FREE_TRIES = 3;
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
        public long charged;
        public long freeSeconds;
        long startBalance, startCalledBalance;
        int billedBeats;
        final Map<String, Integer> beats = new HashMap<>();

        public boolean active() {
            return state == 101 || state == 102;
        }
    }

    private final StubServer server;
    private final Map<String, CallRecord> calls = new LinkedHashMap<>();
    private final Map<String, Integer> freeTries = new HashMap<>();
    /** "from|to" → gift number → gifts sent. */
    private final Map<String, Map<String, Integer>> given = new HashMap<>();
    private final List<Map<String, Object>> gifts = new ArrayList<>();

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
        server.route("POST", "v1/call/gift", area::sendGift);
        server.route("GET", "v1/call/gift/list", call -> StubServer.ok(area.gifts));
        server.route("GET", "v1/call/gift/history", call -> Accounts.withCaller(server.accounts, call,
                u -> StubServer.ok(area.history(call.query.get("user_id"), u.user_id))));
        server.route("GET", "v1/call/random/info", call -> Accounts.withCaller(server.accounts, call,
                u -> StubServer.ok(area.randomInfo(u))));
        server.route("POST", "v1/call/random", area::random);
        server.route("POST", "v1/call/evaluate", area::evaluate);
        String[][] catalogue = {{"g3", "跑车", "520"}, {"g1", "玫瑰", "10"}, {"g2", "巧克力", "66"}};
        for (String[] gift : catalogue) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("giftNo", gift[0]);
            item.put("gift", gift[1]);
            item.put("price", Long.parseLong(gift[2]));
            item.put("href", server.feed.png(48, 48));
            area.gifts.add(item);
        }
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

    /** A test's own call: the free random calls the user has left. */
    public synchronized void setFreeTries(String userId, int tries) {
        freeTries.put(userId, tries);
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
                    Accounts.User caller = server.accounts.user(record.callerId);
                    if (record.freeSeconds == 0 && caller.total_balance < record.fee) return billingReply(record, false, "余额不足，请先充值");
                    if (record.freeSeconds > 0) freeTries.put(caller.user_id, freeTries(caller.user_id) - 1);
                    record.state = 102;
                    record.startBalance = caller.total_balance;
                    record.startCalledBalance = server.accounts.user(record.calleeId).total_balance;
                    bill(record);
                }
                if (type == 102) return billingReply(record, record.state == 102, null);
                if (type == 100 && record.state == 102) {
                    record.beats.merge(user.user_id, 1, Integer::sum);
                    int beats = Math.max(record.beats.getOrDefault(record.callerId, 0), record.beats.getOrDefault(record.calleeId, 0));
                    if (beats > record.billedBeats) {
                        record.billedBeats = beats;
                        bill(record);
                    }
                }
                if (type == 105) record.refused = true;
                if (type == 103 && record.state == 102) settle(record);
                if ((type == 103 || type == 105) && record.active()) {
                    if (event.has("callerEnd")) record.callerEnd = event.get("callerEnd").getAsBoolean();
                    record.state = type;
                }
                return StubServer.ok(true);
            }
        });
    }

    /** The start of paid time, or its refusal with the reason (none for a call that ended). */
    private Object billingReply(CallRecord record, boolean start, String refusal) {
        Map<String, Object> result = new HashMap<>();
        result.put("start", start);
        result.put("balance", record.startBalance);
        result.put("calledBalance", record.startCalledBalance);
        result.put("deal", record.fee);
        result.put("standard", SHARE);
        String reply = StubServer.GSON.toJson(eventReply(102, result));
        Map<String, Object> ok = StubServer.ok(Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
        if (!start) ok.put("message", refusal);
        return ok;
    }

    /** What the caller owes after the heartbeats billed so far; a block the balance can't pay is not taken. */
    private void bill(CallRecord record) {
        long paid = 30L * record.billedBeats - record.freeSeconds;
        long blocks = paid < 0 ? 0 : paid / 30 + 1;
        long due = blocks == 0 ? 0 : blocks <= 2 ? record.fee : record.fee / 2 * blocks;
        if (due <= server.accounts.user(record.callerId).total_balance) record.charged = due;
    }

    private void settle(CallRecord record) {
        Accounts.User caller = server.accounts.user(record.callerId);
        record.charged = Math.min(record.charged, caller.total_balance);
        caller.total_balance -= record.charged;
        server.feed.addEarnings(record.calleeId, (long) (record.charged * SHARE), 0);
    }

    private synchronized int freeTries(String userId) {
        return freeTries.getOrDefault(userId, FREE_TRIES);
    }

    private Map<String, Object> randomInfo(Accounts.User user) {
        Map<String, Object> info = new HashMap<>();
        info.put("user_id", user.user_id);
        info.put("balance", user.total_balance);
        info.put("limit", freeTries(user.user_id));
        info.put("duration", FREE_SECONDS);
        return info;
    }

    /** Matches the caller with a free online host of the gender asked for (0: any). */
    private Object random(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        int gender = body.has("gender") ? body.get("gender").getAsInt() : 0;
        return Accounts.withCaller(server.accounts, call, caller -> {
            List<Accounts.User> found = new ArrayList<>();
            for (Accounts.User host : server.feed.hosts()) {
                if (host != caller && (gender == 0 || host.gender == gender) && host.live.live_status == 0
                        && server.relay.isOnline(host.user_id)) found.add(host);
            }
            if (found.isEmpty()) return StubServer.fail(OFFLINE, "暂时没有匹配到在线的人，请稍后再试");
            Accounts.User callee = found.get(new Random().nextInt(found.size()));
            boolean free = freeTries(caller.user_id) > 0;
            if (!free && caller.total_balance < fee(callee)) return StubServer.fail(NO_BALANCE, "余额不足");
            synchronized (this) {
                CallRecord record = record(caller, callee);
                record.freeSeconds = free ? FREE_SECONDS : 0;
                Map<String, Object> peer = new HashMap<>();
                peer.put("userId", callee.user_id);
                peer.put("userNo", callee.user_no);
                peer.put("nickname", callee.nickname);
                peer.put("avatar", callee.avatar);
                peer.put("gender", callee.gender);
                peer.put("roleId", callee.role_id);
                Map<String, Object> result = channelKeys(record);
                result.put("calledUser", peer);
                return StubServer.ok(encrypt(StubServer.GSON.toJson(eventReply(101, result))));
            }
        });
    }

    private Object sendGift(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        return Accounts.withCaller(server.accounts, call, sender -> {
            String text = decrypt(Accounts.str(body, "data"));
            if (text == null) return StubServer.fail(40002, "数据无效");
            JsonObject gift = JsonParser.parseString(text).getAsJsonObject();
            Accounts.User receiver = server.accounts.user(Accounts.str(gift, "desUserId"));
            Map<String, Object> item = null;
            for (Map<String, Object> g : gifts) {
                if (g.get("giftNo").equals(Accounts.str(gift, "giftNo"))) item = g;
            }
            int count = gift.get("count").getAsInt();
            if (receiver == null || receiver == sender || item == null || count < 1) return StubServer.fail(40004, "礼物不存在");
            long price = (Long) item.get("price") * count;
            synchronized (this) {
                if (sender.total_balance < price) return StubServer.fail(NO_BALANCE, "余额不足，请先充值");
                sender.total_balance -= price;
                receiver.total_balance += (long) (price * SHARE);
                server.feed.addEarnings(receiver.user_id, 0, (long) (price * SHARE));
                given.computeIfAbsent(sender.user_id + "|" + receiver.user_id, k -> new LinkedHashMap<>())
                        .merge((String) item.get("giftNo"), count, Integer::sum);
                return StubServer.ok(true);
            }
        });
    }

    /** The gifts from gave to, one item a kind with its count. */
    private synchronized List<Map<String, Object>> history(String from, String to) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : given.getOrDefault(from + "|" + to, new HashMap<>()).entrySet()) {
            for (Map<String, Object> gift : gifts) {
                if (gift.get("giftNo").equals(entry.getKey())) {
                    Map<String, Object> item = new LinkedHashMap<>(gift);
                    item.put("count", entry.getValue());
                    list.add(item);
                }
            }
        }
        return list;
    }

    /** A party's rating of the other after a call that was billed; it joins the rated user's evaluations. */
    private Object evaluate(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        return Accounts.withCaller(server.accounts, call, rater -> {
            CallRecord record = call(Accounts.str(body, "channel"));
            String rated = Accounts.str(body, "user_id");
            if (record == null || record.charged == 0
                    || !(rater.user_id.equals(record.callerId) && record.calleeId.equals(rated)
                    || rater.user_id.equals(record.calleeId) && record.callerId.equals(rated))) {
                return StubServer.fail(40004, "通话不存在");
            }
            server.feed.addEvaluation(server.accounts.user(rated), rater, Accounts.str(body, "star_level"),
                    Accounts.str(body, "content"));
            return StubServer.ok(true);
        });
    }

    private CallRecord record(Accounts.User caller, Accounts.User callee) {
        CallRecord record = new CallRecord();
        record.channel = "call-" + UUID.randomUUID();
        record.callerId = caller.user_id;
        record.calleeId = callee.user_id;
        record.fee = fee(callee);
        calls.put(record.channel, record);
        return record;
    }

    private static Map<String, Object> channelKeys(CallRecord record) {
        Map<String, Object> result = new HashMap<>();
        result.put("channelName", record.channel);
        result.put("channelKey", UUID.randomUUID().toString());
        result.put("targetChannelKey", UUID.randomUUID().toString());
        return result;
    }

    private synchronized Object start(Accounts.User caller, JsonObject event) throws Exception {
        Accounts.User callee = server.accounts.user(Accounts.str(event, "desUserId"));
        if (!caller.user_id.equals(Accounts.str(event, "userId")) || callee == null || callee == caller) {
            return StubServer.fail(40004, "用户不存在");
        }
        if (!server.relay.isOnline(callee.user_id)) return StubServer.fail(OFFLINE, "对方不在线");
        long fee = fee(callee);
        if (caller.total_balance < fee) return StubServer.fail(NO_BALANCE, "余额不足");
        return StubServer.ok(encrypt(StubServer.GSON.toJson(eventReply(101, channelKeys(record(caller, callee))))));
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
