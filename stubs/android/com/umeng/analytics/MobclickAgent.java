/*
 * Stand-in for Umeng analytics' MobclickAgent (not served for this build): sends nothing; keeps
 * what it was told, in order, in records() for tests to read (reset() clears it), and the settings.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /** kind is "event", "pageStart", "pageEnd", "resume" or "pause"; name is the event, page or context class. */
    public static class Record {
        public final String kind;
        public final String name;
        public final Map<String, Object> params;

        Record(String kind, String name, Map<String, Object> params) {
            this.kind = kind;
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return kind + " " + name + (params == null ? "" : " " + params);
        }
    }

    private static final List<Record> RECORDS = Collections.synchronizedList(new ArrayList<Record>());
    public static volatile boolean catchUncaughtExceptions = true;
    public static volatile boolean activityDurationTrack = true;
    public static volatile boolean debugMode;

    public static List<Record> records() {
        synchronized (RECORDS) {
            return new ArrayList<>(RECORDS);
        }
    }

    public static void reset() {
        RECORDS.clear();
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        catchUncaughtExceptions = enabled;
    }

    public static void openActivityDurationTrack(boolean enabled) {
        activityDurationTrack = enabled;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void onEvent(Context context, String eventId) {
        RECORDS.add(new Record("event", eventId, null));
    }

    public static void onEvent(Context context, String eventId, Map<String, ?> params) {
        RECORDS.add(new Record("event", eventId, new HashMap<String, Object>(params)));
    }

    public static void onPageStart(String page) {
        RECORDS.add(new Record("pageStart", page, null));
    }

    public static void onPageEnd(String page) {
        RECORDS.add(new Record("pageEnd", page, null));
    }

    public static void onResume(Context context) {
        RECORDS.add(new Record("resume", context.getClass().getName(), null));
    }

    public static void onPause(Context context) {
        RECORDS.add(new Record("pause", context.getClass().getName(), null));
    }
}
