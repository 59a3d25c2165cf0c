/*
 * Reports whether the device has a connected network, using a context stored once by init.
 */
package com.calnotix.callkit.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity state for the kit's background work; init runs in SdkHelper.init.
 */
public class NetworkMonitor {
    private static Context appContext;

    public static void init(Context context) {
        // The application context is kept, so this static field never holds an Activity.
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        if (appContext == null) return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network also counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
