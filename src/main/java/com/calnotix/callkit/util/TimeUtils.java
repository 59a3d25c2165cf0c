/*
 * Formats epoch times and durations as texts for lists, chats and call records, comparing each
 * time against a given now. Day-based choices go through daysBetween, which compares local
 * midnights from startOfDay. "Today" and "yesterday" therefore follow the calendar in the default
 * time zone, not 24-hour spans.
 */
package com.calnotix.callkit.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the kit; all times are epoch milliseconds.
 */
public class TimeUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    public static String formatTimestamp(long time, String pattern) {
        // A new SimpleDateFormat is made per call, because instances are not thread-safe to share.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        // Only whole seconds count, truncated: 3725000 ms is 3725 s and gives "1:02:05", while
        // 65000 ms gives "01:05".
        long seconds = millis / 1000;
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A total call time in seconds as "X小时Y分钟".
     */
    public static String formatChineseDuration(long seconds) {
        // Leftover seconds are dropped, so anything under a minute gives "0分钟"; 3720 s is 62
        // minutes and gives "1小时2分钟".
        long minutes = seconds / 60;
        return minutes >= 60 ? (minutes / 60) + "小时" + (minutes % 60) + "分钟" : minutes + "分钟";
    }

    /**
     * "刚刚", "N分钟前", "N小时前" within a day, then "昨天", then the date.
     */
    public static String formatRelativeTime(long time, long now) {
        long diff = now - time;
        // A time in the future gives a negative diff and also reads "刚刚".
        if (diff < MINUTE) return "刚刚";
        if (diff < HOUR) return (diff / MINUTE) + "分钟前";
        // This is checked after the hour test and before "昨天": 23:50 seen at 02:10 is two hours
        // ago but on a different day, so it reads "昨天".
        if (isSameDay(time, now)) return (diff / HOUR) + "小时前";
        if (daysBetween(time, now) == 1) return "昨天";
        return formatTimestamp(time, isSameYear(time, now) ? "MM-dd" : "yyyy-MM-dd");
    }

    /**
     * The day of a timeline entry: "今天", "昨天", or "dd MM月".
     */
    public static String formatDayLabel(long time, long now) {
        int days = daysBetween(time, now);
        if (days == 0) return "今天";
        if (days == 1) return "昨天";
        return formatTimestamp(time, isSameYear(time, now) ? "dd MM月" : "yyyy年MM月dd日");
    }

    /**
     * "HH:mm" today, "昨天 HH:mm", "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
     */
    public static String formatChatTime(long time, long now) {
        int days = daysBetween(time, now);
        if (days == 0) return formatTimestamp(time, "HH:mm");
        if (days == 1) return "昨天 " + formatTimestamp(time, "HH:mm");
        return formatTimestamp(time, isSameYear(time, now) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm");
    }

    private static boolean isSameDay(long a, long b) {
        return daysBetween(a, b) == 0;
    }

    private static boolean isSameYear(long a, long b) {
        return startOfDay(a).get(Calendar.YEAR) == startOfDay(b).get(Calendar.YEAR);
    }

    /**
     * Calendar days from a to b (0 on the same day).
     */
    private static int daysBetween(long a, long b) {
        // Rounding absorbs days of 23 or 25 hours at daylight-saving changes, so midnights 23
        // hours apart still count as one day.
        return (int) Math.round((startOfDay(b).getTimeInMillis() - startOfDay(a).getTimeInMillis()) / (24.0 * HOUR));
    }

    private static Calendar startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
