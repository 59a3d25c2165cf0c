/*
 * Chooses the host for every request of the kit. It combines a fixed list of base URLs, indexed by
 * a static position that SdkHelper.init sets from the stored domain policy, with a system property
 * that overrides whatever host is asked for. Both are read on each call, so a change applies to
 * the next request.
 */
package com.calnotix.callkit.http;

import android.text.TextUtils;

/**
 * Hosts of the kit's server. The domain policy picks one of the base URLs. The system property
 * calnotix.server, when set, points every host of the app at that server instead (runs and tests
 * set it to the server stand-in).
 */
public class HttpManager {
    public static final String SERVER_PROPERTY = "calnotix.server";

    private static final String[] baseUrls = new String[]{
            "https://api.callkit.example",
            "https://api2.callkit.example",
    };
    /**
     * Starts at 0, the first URL, until setBaseUrlIndex is called.
     */
    private static int baseUrlIndex = 0;

    public static String host(String defaultHost) {
        String server = System.getProperty(SERVER_PROPERTY);
        return TextUtils.isEmpty(server) ? defaultHost : server;
    }

    public static String getBaseUrl() {
        return host(baseUrls[baseUrlIndex]);
    }

    public static int getBaseUrlIndex() {
        return baseUrlIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    public static void setBaseUrlIndex(int index) {
        // For example, 2 or -1 leaves the current index as it was.
        if (index >= 0 && index < baseUrls.length) {
            baseUrlIndex = index;
        }
    }
}
