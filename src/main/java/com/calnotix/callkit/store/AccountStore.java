/*
 * Reads and writes small settings in one SharedPreferences file, opened again on each call. The
 * settings are per-user signalling and IM tokens, the domain policy and its state, the last
 * location, and two prompt flags. Every setter uses apply, so the next getter sees the new value
 * at once while the disk write happens in the background.
 */
package com.calnotix.callkit.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The call kit's stored settings, in the private "callkit_account" file. Tokens are kept per user.
 */
public class AccountStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("callkit_account", Context.MODE_PRIVATE);
    }

    /**
     * A null token removes the stored one.
     */
    private static void putString(Context context, String key, String value) {
        // Either way, getToken or getImToken returns null for that key afterwards.
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    /**
     * The signalling token of the user.
     */
    public static String getToken(Context context, String userId) {
        // The key joins the prefix and the user id, so each user keeps a separate token; a null id
        // yields a key ending in "null".
        return prefs(context).getString("signal_token_" + userId, null);
    }

    public static void saveToken(Context context, String userId, String token) {
        putString(context, "signal_token_" + userId, token);
    }

    public static String getImToken(Context context, String userId) {
        return prefs(context).getString("im_token_" + userId, null);
    }

    public static void saveImToken(Context context, String userId, String token) {
        putString(context, "im_token_" + userId, token);
    }

    /**
     * 2 once a strict domain policy was received, after which the policy is not fetched again.
     */
    public static int getDomainState(Context context) {
        return prefs(context).getInt("domain_state", 0);
    }

    public static void setDomainState(Context context, int state) {
        prefs(context).edit().putInt("domain_state", state).apply();
    }

    /**
     * The base URL index the server asked for.
     */
    public static int getDomainPolicy(Context context) {
        // Stays 0, the first base URL, until the server's policy is stored;
        // HttpManager.setBaseUrlIndex ignores a stored value outside its list.
        return prefs(context).getInt("domain_policy", 0);
    }

    public static void setDomainPolicy(Context context, int policy) {
        prefs(context).edit().putInt("domain_policy", policy).apply();
    }

    public static double getLatitude(Context context) {
        // A double is kept as its raw 64 bits in a long, which SharedPreferences can store; with
        // nothing stored the bits are 0, which reads back as 0.0.
        return Double.longBitsToDouble(prefs(context).getLong("latitude", 0));
    }

    public static void setLatitude(Context context, double latitude) {
        prefs(context).edit().putLong("latitude", Double.doubleToRawLongBits(latitude)).apply();
    }

    public static double getLongitude(Context context) {
        return Double.longBitsToDouble(prefs(context).getLong("longitude", 0));
    }

    public static void setLongitude(Context context, double longitude) {
        prefs(context).edit().putLong("longitude", Double.doubleToRawLongBits(longitude)).apply();
    }

    public static boolean hasShownRandomTip(Context context) {
        return prefs(context).getBoolean("random_tip_shown", false);
    }

    public static void setRandomTipShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean("random_tip_shown", shown).apply();
    }

    /**
     * Whether the call fee prompt shows before a call; off once "不再提醒" was ticked.
     */
    public static boolean shouldShowFeeReminder(Context context) {
        // Defaults to true, so the prompt shows until setShowFeeReminder(false) is stored.
        return prefs(context).getBoolean("fee_reminder", true);
    }

    public static void setShowFeeReminder(Context context, boolean show) {
        prefs(context).edit().putBoolean("fee_reminder", show).apply();
    }
}
