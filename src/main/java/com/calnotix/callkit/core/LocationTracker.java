/*
 * Keeps LocationCache's coordinates current from a background HandlerThread. start creates one
 * LocationRequester, which seeds the cache from AccountStore and posts requestTask. That task
 * registers a passive-provider listener when a location permission is granted and network or GPS
 * is enabled, and otherwise retries every five minutes. Each fix goes to LocationCache and is
 * saved to AccountStore, and a disabled provider schedules another request after ten seconds.
 */
package com.calnotix.callkit.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.calnotix.callkit.store.AccountStore;

public class LocationTracker {

    /**
     * Held statically, so the requester and its thread live for the rest of the process once
     * started.
     */
    static LocationRequester worker;

    static class LocationRequester {

        Handler handler;
        LocationManager locationManager;
        Context appContext;
        /**
         * Only the array's length is used, as the provider count when fine location is granted: 3
         * for fine, 1 for coarse, and the code checks only for a count above zero.
         */
        static final String[] providers = new String[] {
                LocationManager.PASSIVE_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER
        };

        LocationRequester(Context context) {
            appContext = context.getApplicationContext();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            HandlerThread handlerThread = new HandlerThread("thread:location");
            handlerThread.start();
            // requestTask runs on this background looper, and because the listener is registered
            // from that thread, its callbacks arrive there too.
            handler = new Handler(handlerThread.getLooper());
            handler.post(requestTask);

            LocationCache.latitude = AccountStore.getLatitude(context);
            LocationCache.longitude = AccountStore.getLongitude(context);
        }

        Runnable requestTask = new Runnable() {
            @Override
            public void run() {
                try {
                    int pid = android.os.Process.myPid();
                    int uid = android.os.Process.myUid();
                    int availableProviders = 0;

                    // Permissions are checked for this app's own pid and uid; fine location takes
                    // precedence over coarse.
                    if (appContext.checkPermission(
                            "android.permission.ACCESS_FINE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED)
                    {
                        availableProviders = providers.length;
                    } else if (appContext.checkPermission(
                            "android.permission.ACCESS_COARSE_LOCATION", pid, uid) == PackageManager.PERMISSION_GRANTED) {
                        availableProviders = 1;
                    }

                    if (availableProviders > 0
                            && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                        // The passive provider receives fixes that other requests produce, here at
                        // most every five minutes and only after a move of 10 metres.
                        locationManager.requestLocationUpdates(
                                LocationManager.PASSIVE_PROVIDER,
                                5 * 60 * 1000,
                                10,
                                locationListener
                        );
                    } else {
                        // 300000 ms is five minutes before checking permissions and providers
                        // again.
                        handler.postDelayed(this, 300000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        LocationListener locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    LocationCache.latitude = location.getLatitude();
                    LocationCache.longitude = location.getLongitude();
                    AccountStore.setLatitude(appContext, LocationCache.latitude);
                    AccountStore.setLongitude(appContext, LocationCache.longitude);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // A disabled provider triggers a fresh permission and provider check after ten
                // seconds.
                handler.postDelayed(requestTask, 10000);
            }
        };


    }

    /**
     * Only the first call creates the requester; later calls do nothing.
     */
    public static void start(Context context) {
        if (worker == null) {
            worker = new LocationRequester(context);
        }
    }


}
