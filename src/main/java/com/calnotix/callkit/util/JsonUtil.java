/*
 * Serializes objects to JSON and back through one shared Gson instance, which every call reuses.
 */
package com.calnotix.callkit.util;

import com.google.gson.Gson;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Null or empty text gives null; text that does not parse throws.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return json == null || json.isEmpty() ? null : GSON.fromJson(json, clazz);
    }
}
