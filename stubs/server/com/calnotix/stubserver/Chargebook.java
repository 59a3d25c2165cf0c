/* Part of the server stand-in (see StubServer): the app's own servers can't be had here. */
package com.calnotix.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users' uploaded account books and their MD5s (lower-case hex, as the app hashes its file).
 */
public class Chargebook {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** A test's switch: while set, every chargebook request fails with HTTP 500. */
    public volatile boolean down;
    /** A test's switch: while set, a download breaks off halfway, as a dropped connection does. */
    public volatile boolean cut;

    static Chargebook register(StubServer server) {
        Chargebook area = new Chargebook();
        Accounts accounts = server.accounts;
        server.route("GET", "v1/chargebook/file/check", call -> area.down ? area.error()
                : Accounts.withCaller(accounts, call, u -> StubServer.ok(area.md5(u.user_id))));
        server.route("POST", "v1/chargebook/file/upload", call -> area.down ? area.error()
                : Accounts.withCaller(accounts, call, u -> {
                    byte[] file = filePart(call);
                    if (file == null) return StubServer.fail(30001, "缺少文件");
                    area.files.put(u.user_id, file);
                    return StubServer.ok(area.md5(u.user_id));
                }));
        server.route("GET", "v1/chargebook/file/download", call -> {
            Accounts.User user = accounts.caller(call);
            byte[] file = user == null ? null : area.files.get(user.user_id);
            if (area.down || file == null) return area.error();
            if (area.cut) {
                call.exchange.sendResponseHeaders(200, file.length);
                call.exchange.getResponseBody().write(file, 0, file.length / 2);
                call.exchange.getResponseBody().flush();
                call.exchange.close();
                return null;
            }
            return new StubServer.Raw(200, "application/octet-stream", file);
        });
        return area;
    }

    private StubServer.Raw error() {
        return new StubServer.Raw(500, "text/plain", "chargebook unavailable".getBytes(StandardCharsets.UTF_8));
    }

    /** The MD5 of the user's book on the server; null when none was uploaded. */
    public String md5(String userId) {
        byte[] file = files.get(userId);
        return file == null ? null : StubServer.hex("MD5", file);
    }

    /** The content of the multipart part named "file"; null when there is none. */
    private static byte[] filePart(StubServer.Call call) throws Exception {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        String delimiter = "--" + type.substring(at + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String body = new String(call.body(), StandardCharsets.ISO_8859_1);
        for (int start = body.indexOf(delimiter); start >= 0; ) {
            int next = body.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headersEnd = body.indexOf("\r\n\r\n", start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return null;
            String headers = body.substring(start, headersEnd);
            if (headers.contains("name=\"file\"")) {
                return body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }
}
