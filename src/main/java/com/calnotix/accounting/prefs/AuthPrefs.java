/*
 * Static accessors over the private preferences file "pref_app", which holds the device id, auth
 * token, auth id and arbitrary long values under caller keys. Missing strings read as null and
 * missing longs as 0. Writes use apply, so they reach memory at once and disk later.
 */
package com.calnotix.accounting.prefs;

import android.content.Context;

public class AuthPrefs {

    public static String getDeviceId(Context context) {
        return context
                .getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .getString("deviceId", null);
    }

    public static void setDeviceId(Context context, String deviceId) {
        context.getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .edit()
                .putString("deviceId", deviceId)
                .apply();
    }

    /**
     * Kept in memory only, not in the preferences file, so it resets to 0 when the process
     * restarts.
     */
    public static int permissionChecked = 0;

    /**
     * Caller keys share the file with deviceId, authToken and authId, so a key with one of those
     * names would collide with them.
     */
    public static void setLong(Context context, String key, long value) {
        context.getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .apply();
    }

    public static String getAuthToken(Context context){
        return context
                .getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .getString("authToken",null);
    }

    public static void setAuthToken(Context context, String token) {
        context.getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .edit()
                .putString("authToken", token)
                .apply();
    }

    public static String getAuthId(Context context){
        return context
                .getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .getString("authId",null);
    }

    public static void setAuthId(Context context, String id) {
        context.getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .edit()
                .putString("authId", id)
                .apply();
    }

    public static long getLong(Context context, String key){
        return context
                .getSharedPreferences("pref_app", Context.MODE_PRIVATE)
                .getLong(key,0);
    }

}
