/* Part of the server stand-in (see StubServer): the app's own servers can't be had here. */
package com.calnotix.stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's published versions: /v1/version answers with the newest release when it is newer than
 * the version the caller's User-Agent names, and with no result otherwise.
 */
public class Releases {
    private static final Pattern AGENT_VERSION = Pattern.compile("LivePhoto/([0-9.]+)");
    private Map<String, Object> latest;

    static Releases register(StubServer server) {
        Releases releases = new Releases();
        server.route("GET", "v1/version", call -> {
            Matcher matcher = AGENT_VERSION.matcher(String.valueOf(call.header("User-Agent")));
            String current = matcher.find() ? matcher.group(1) : "0";
            Map<String, Object> release = releases.latest;
            return StubServer.ok(release != null && compare((String) release.get("version"), current) > 0 ? release : null);
        });
        return releases;
    }

    public synchronized void publish(String version, String desc, String url, boolean force) {
        Map<String, Object> release = new HashMap<>();
        release.put("version", version);
        release.put("desc", desc);
        release.put("url", url);
        release.put("force", force);
        release.put("time", System.currentTimeMillis());
        latest = release;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) return d;
        }
        return 0;
    }
}
