/* Part of the server stand-in (see StubServer): the app's own servers can't be had here. */
package com.calnotix.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The call kit's services: domain policy, event log, and the pages the kit opens.
 */
public class Services {
    private List<String> ipList = new ArrayList<>();
    private int policy;
    private int domainRequests;
    private int logRequests;
    private boolean logAccepted = true;
    private final List<JsonObject> events = new ArrayList<>();

    static Services register(StubServer server) {
        Services area = new Services();
        server.route("GET", "v1/domain", call -> area.domain());
        server.route("POST", "v1/log", area::log);
        server.route("GET", "static/recharge.html", call -> area.recharge(server, call));
        return area;
    }

    /** The policy the server hands out; no addresses means no policy. */
    public synchronized void setDomain(int policy, String... ipList) {
        this.policy = policy;
        this.ipList = new ArrayList<>(Arrays.asList(ipList));
    }

    public synchronized int domainRequests() {
        return domainRequests;
    }

    /** Whether the log takes uploads; a closed log answers false and keeps nothing. */
    public synchronized void setLogAccepted(boolean accepted) {
        logAccepted = accepted;
    }

    public synchronized int logRequests() {
        return logRequests;
    }

    /** The events uploaded so far, in order. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    private synchronized Object domain() {
        domainRequests++;
        JsonObject info = new JsonObject();
        info.add("ip_list", StubServer.GSON.toJsonTree(ipList));
        info.addProperty("policy", policy);
        return StubServer.ok(info);
    }

    private Object log(StubServer.Call call) throws Exception {
        String data = null;
        for (String pair : new String(call.body(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("data=")) data = URLDecoder.decode(pair.substring(5), "UTF-8");
        }
        List<JsonObject> uploaded = new ArrayList<>();
        try {
            for (JsonElement event : JsonParser.parseString(String.valueOf(data)).getAsJsonObject()
                    .getAsJsonArray("dataCollection")) uploaded.add(event.getAsJsonObject());
        } catch (RuntimeException e) {
            return StubServer.fail(40000, "数据格式错误");
        }
        synchronized (this) {
            logRequests++;
            if (logAccepted) events.addAll(uploaded);
            return StubServer.authOk(logAccepted);
        }
    }

    /** Recharge is a purchase, which the stand-in can't take: every order stays unpaid. */
    private Object recharge(StubServer server, StubServer.Call call) {
        Map<String, String> q = call.query;
        Accounts.User user = server.accounts.user(q.get("userId"));
        String self = server.url() + "/static/recharge.html?userId=" + q.get("userId");
        String body = user == null ? "<p>用户不存在</p>"
                : "<p>余额：" + user.total_balance + "</p>"
                + (q.containsKey("amount") ? "<p>订单未支付</p>"
                : "<a href=\"" + self + "&amount=60\">充值 60</a>"
                + "<a href=\"alipays://platformapi/startapp?userId=" + user.user_id + "&amount=60\">支付宝支付</a>");
        return new StubServer.Raw(200, "text/html; charset=utf-8",
                ("<html><head><title>充值</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
