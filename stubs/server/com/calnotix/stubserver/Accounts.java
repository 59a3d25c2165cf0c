/* Part of the server stand-in (see StubServer): the app's own servers can't be had here. */
package com.calnotix.stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accounts of the server stand-in: device accounts, registered users with salted password hashes,
 * SMS codes (printed on the console as a stand-in SMS gateway), the credentials that sign the
 * app's requests, and the users' profiles and balances. The caller of a request is the user whose
 * credential its User-Agent carries.
 */
public class Accounts {
    public static final int NOT_SIGNED_IN = 40001;

    public static class User {
        public String user_id;
        public String user_no;
        public String mobile;
        public String nickname;
        public String avatar;
        public String area;
        public String remark;
        public int gender;
        public int role_id;
        public long birthday;
        public long total_balance;
        public long created;
        public Live live;
        public Labels labels;
        public float star;
        public int moments;
        transient String salt;
        transient String pwdHash;
    }

    /** A user who takes paid calls: 0 free, 1 busy, 2 offline; the fee a minute; call time in s. */
    public static class Live {
        public int live_status;
        public long fee_standard;
        public long durations;
    }

    public static class Labels {
        public List<String> industry = new ArrayList<>();
        public List<String> character = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    /** "mobile|check" → the last code sent for that purpose. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private int nextUserNo = 100001;
    private volatile String lastSent;

    static Accounts register(StubServer server) {
        Accounts accounts = new Accounts();
        server.route("POST", "v1/user/register/device", accounts::registerDevice);
        server.route("GET", "v1/basic/authcode", accounts::sendCode);
        server.route("POST", "v1/user/register", accounts::registerUser);
        server.route("POST", "v1/user/login", accounts::login);
        server.route("POST", "v1/auth/renew", accounts::renew);
        server.route("GET", "v1/user/info", call -> withCaller(accounts, call, u -> StubServer.ok(accounts.view(u))));
        server.route("POST", "v1/user/profile", accounts::updateProfile);
        server.route("POST", "v1/user/bind", accounts::bind);
        server.route("GET", "v1/users/latest", accounts::latest);
        server.route("GET", "v1/user/brief", call -> {
            User user = accounts.user(call.query.get("user_id"));
            return user == null ? StubServer.fail(40004, "用户不存在") : StubServer.ok(accounts.view(user));
        });
        return accounts;
    }

    interface UserRoute {
        Object handle(User caller) throws Exception;
    }

    /** Runs the route for the signed-in caller; a request without a known credential is refused. */
    static Object withCaller(Accounts accounts, StubServer.Call call, UserRoute route) throws Exception {
        User caller = accounts.caller(call);
        return caller == null ? StubServer.fail(NOT_SIGNED_IN, "请先登录") : route.handle(caller);
    }

    public synchronized User caller(StubServer.Call call) {
        String credential = call.agentField("credential");
        return credential == null ? null : users.get(credentials.get(credential));
    }

    public synchronized User user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    public synchronized User byMobile(String mobile) {
        for (User user : users.values()) {
            if (mobile != null && mobile.equals(user.mobile)) return user;
        }
        return null;
    }

    /** The code the last SMS carried (the user reads it on the phone). */
    public String lastCode() {
        return lastSent;
    }

    /** The code last sent to the mobile, for registration (check) or a reset; for tests. */
    public String lastCode(String mobile, boolean check) {
        return codes.get(mobile + "|" + check);
    }

    /** A test's own call: the balance only the server's state gives. */
    public synchronized void setBalance(String userId, long balance) {
        users.get(userId).total_balance = balance;
    }

    /** The user as the app reads it: a map, so that services can add their fields. */
    public Map<String, Object> view(User user) {
        @SuppressWarnings("unchecked")
        Map<String, Object> view = StubServer.GSON.fromJson(StubServer.GSON.toJson(user), Map.class);
        view.put("birthday", user.birthday);
        view.put("total_balance", user.total_balance);
        return view;
    }

    private synchronized String newCredential(User user) {
        String credential = token(16);
        credentials.put(credential, user.user_id);
        return credential;
    }

    private Object signedIn(User user) {
        Map<String, Object> view = view(user);
        view.put("credential", newCredential(user));
        return StubServer.authOk(view);
    }

    public synchronized Object registerDevice(StubServer.Call call) {
        return signedIn(newUser());
    }

    private Object sendCode(StubServer.Call call) {
        String mobile = call.query.get("mobile");
        boolean check = Boolean.parseBoolean(call.query.get("check"));
        if (mobile == null || !mobile.matches("1\\d{10}")) return StubServer.fail(20001, "手机号格式不正确");
        boolean taken = byMobile(mobile) != null;
        if (check && taken) return StubServer.fail(20002, "该手机号已注册");
        if (!check && !taken) return StubServer.fail(20003, "该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile + "|" + check, code);
        lastSent = code;
        System.out.println("[sms] " + mobile + " 验证码 " + code);
        return StubServer.authOk(true);
    }

    private boolean codeMatches(String mobile, boolean check, String code) {
        return code != null && code.equals(codes.get(mobile + "|" + check));
    }

    private synchronized Object registerUser(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        String mobile = str(body, "mobile"), pwd = str(body, "pwd");
        User device = caller(call);
        if (device == null) return StubServer.fail(NOT_SIGNED_IN, "请先登录");
        if (!codeMatches(mobile, true, str(body, "code"))) return StubServer.fail(20004, "验证码错误");
        if (byMobile(mobile) != null) return StubServer.fail(20002, "该手机号已注册");
        if (pwd == null) return StubServer.fail(20005, "密码不能为空");
        // The device account becomes the user; it is a guest until its profile is bound.
        User user = device.mobile == null ? device : newUser();
        user.mobile = mobile;
        setPassword(user, pwd);
        codes.remove(mobile + "|true");
        return signedIn(user);
    }

    private synchronized Object login(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        User user = byMobile(str(body, "mobile"));
        if (user == null) return StubServer.fail(20003, "该手机号未注册");
        if (!hash(user.salt, str(body, "pwd")).equals(user.pwdHash)) return StubServer.fail(20006, "密码错误");
        return signedIn(user);
    }

    private synchronized Object renew(StubServer.Call call) throws Exception {
        JsonObject body = call.json();
        String mobile = str(body, "mobile");
        User user = byMobile(mobile);
        if (user == null) return StubServer.fail(20003, "该手机号未注册");
        if (!codeMatches(mobile, false, str(body, "code"))) return StubServer.fail(20004, "验证码错误");
        setPassword(user, str(body, "pwd"));
        codes.remove(mobile + "|false");
        return signedIn(user);
    }

    private Object updateProfile(StubServer.Call call) throws Exception {
        final JsonObject body = call.json();
        return withCaller(this, call, user -> {
            synchronized (this) {
                String nickname = str(body, "nickname");
                if (nickname == null || nickname.trim().isEmpty()) return StubServer.fail(20007, "昵称不能为空");
                user.nickname = nickname.trim();
                user.avatar = str(body, "avatar");
                user.area = str(body, "area");
                if (body.has("gender")) user.gender = body.get("gender").getAsInt();
                if (body.has("birthday")) user.birthday = body.get("birthday").getAsLong();
                return StubServer.ok("ok");
            }
        });
    }

    private Object bind(StubServer.Call call) throws Exception {
        return withCaller(this, call, user -> {
            synchronized (this) {
                if (user.mobile == null) return StubServer.fail(20008, "请先注册手机号");
                if (user.nickname == null || user.avatar == null || user.gender == 0) {
                    return StubServer.fail(20009, "请完善头像、昵称和性别");
                }
                if (user.user_no == null) user.user_no = String.valueOf(nextUserNo++);
                return StubServer.ok(view(user));
            }
        });
    }

    /** The newest registered users, at most 10, newest first. */
    private synchronized Object latest(StubServer.Call call) {
        List<Object> list = new ArrayList<>();
        List<User> all = new ArrayList<>(users.values());
        for (int i = all.size() - 1; i >= 0 && list.size() < 10; i--) {
            if (all.get(i).user_no != null) list.add(view(all.get(i)));
        }
        return StubServer.ok(list);
    }

    /** A registered user made directly in the state, for tests and the start's sample data. */
    public synchronized User addUser(String mobile, String pwdHash, String nickname, int gender) {
        User user = newUser();
        user.mobile = mobile;
        setPassword(user, pwdHash);
        user.nickname = nickname;
        user.gender = gender;
        user.avatar = "image/avatar/" + user.user_id + ".png";
        user.user_no = String.valueOf(nextUserNo++);
        return user;
    }

    /** A credential the server issues for the user, as a restored session holds; for tests. */
    public String credentialFor(User user) {
        return newCredential(user);
    }

    private User newUser() {
        User user = new User();
        user.user_id = token(6);
        user.created = System.currentTimeMillis();
        users.put(user.user_id, user);
        return user;
    }

    private void setPassword(User user, String pwd) {
        user.salt = token(8);
        user.pwdHash = hash(user.salt, pwd);
    }

    private static String hash(String salt, String pwd) {
        return StubServer.hex("SHA-256", (salt + ":" + pwd).getBytes(StandardCharsets.UTF_8));
    }

    private String token(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        return StubServer.hex(buf);
    }

    static String str(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }
}
