/* Part of the server stand-in (see StubServer): the app's own servers can't be had here. */
package com.calnotix.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The image store (an object store the Aliyun OSS SDK uploads to) and the files it serves.
 * v1/auth/token hands a signed-in user short-lived keys for the bucket; a PUT to /<bucket>/<key>
 * signed with them (OSS header signature) stores the object, and GET /<key> serves it.
 */
public class Media {
    public static final String BUCKET = "calnotix";
    private static final long KEY_LIFETIME = 3600_000;

    private static class Key {
        String secret, token;
        long expires;
    }

    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    static Media register(StubServer server) {
        Media media = new Media();
        server.route("GET", "v1/auth/token", call -> Accounts.withCaller(server.accounts, call,
                user -> StubServer.ok(media.issue(server.url()))));
        server.routePrefix(BUCKET + "/", media::put);
        // Every object is served as image/jpeg, whatever Content-Type the PUT carried, whereas OSS
        // answers a GET with the type stored alongside the object.
        server.routePrefix("image/", call -> {
            byte[] data = media.objects.get(call.path.substring(1));
            return data == null ? new StubServer.Raw(404, "text/plain", new byte[0])
                    : new StubServer.Raw(200, "image/jpeg", data);
        });
        return media;
    }

    /** The stored object under key, or null. */
    public byte[] object(String key) {
        return objects.get(key);
    }

    private Map<String, Object> issue(String endpoint) {
        Key key = new Key();
        key.secret = UUID.randomUUID().toString();
        key.token = UUID.randomUUID().toString();
        key.expires = System.currentTimeMillis() + KEY_LIFETIME;
        String id = "STS." + UUID.randomUUID().toString().replace("-", "");
        keys.put(id, key);
        Map<String, Object> token = new HashMap<>();
        token.put("endpoint", endpoint);
        token.put("bucket", BUCKET);
        token.put("access_key_id", id);
        token.put("access_key_secret", key.secret);
        token.put("token", key.token);
        token.put("expire_time", key.expires);
        return token;
    }

    private Object put(StubServer.Call call) throws Exception {
        if (!"PUT".equals(call.exchange.getRequestMethod())) return error(405, "MethodNotAllowed");
        String auth = call.header("Authorization");
        Key key = auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0 ? null
                : keys.get(auth.substring(4, auth.indexOf(':')));
        if (key == null || key.expires < System.currentTimeMillis()) return error(403, "InvalidAccessKeyId");
        if (!key.token.equals(call.header("x-oss-security-token"))) return error(403, "SecurityTokenExpired");
        if (!auth.substring(auth.indexOf(':') + 1).equals(sign(call, key.secret))) {
            return error(403, "SignatureDoesNotMatch");
        }
        byte[] data = call.body();
        String md5 = call.header("Content-MD5");
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest))) return error(400, "InvalidDigest");
        objects.put(call.path.substring(BUCKET.length() + 2), data);
        call.exchange.getResponseHeaders().set("ETag", "\"" + StubServer.hex(digest).toUpperCase() + "\"");
        call.exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        return new StubServer.Raw(200, "text/plain", new byte[0]);
    }

    /**
     * The string to sign ends with the path alone, with no sub-resources from the query. The Date
     * header is only signed and never compared with the clock, whereas OSS refuses a request whose
     * Date is too far from its own time.
     */
    private static String sign(StubServer.Call call, String secret) throws Exception {
        StringBuilder text = new StringBuilder("PUT\n");
        for (String name : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            text.append(call.header(name) == null ? "" : call.header(name)).append('\n');
        }
        Map<String, String> oss = new TreeMap<>();
        for (Map.Entry<String, List<String>> header : call.exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) oss.put(name, header.getValue().get(0).trim());
        }
        for (Map.Entry<String, String> header : oss.entrySet()) {
            text.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        text.append(call.path);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static StubServer.Raw error(int status, String code) {
        return new StubServer.Raw(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>"
                + code + "</Code><Message>" + code + "</Message><RequestId>" + UUID.randomUUID()
                + "</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8));
    }
}
