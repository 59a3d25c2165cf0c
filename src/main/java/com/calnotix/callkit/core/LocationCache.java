/*
 * Holds process-wide static values, including coordinates written by LocationTracker and domain
 * flags written by ActivityTracker.fetchDomain.
 */
package com.calnotix.callkit.core;

public class LocationCache {
    public static double latitude;
    public static double longitude;
    public static float zoomFactor = 1.1f;
    public static String signalToken;
    public static boolean strictPolicy;
    public static boolean domainPending = true;
    public static int retryCount = 12;
}
