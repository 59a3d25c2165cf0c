/*
 * Day comparisons and labels for dates, all worked out with Calendar in the device's default time
 * zone and locale.
 */
package com.calnotix.accounting.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Year and day-of-year together, so 31 Dec and 1 Jan of the next year differ even though
        // they are adjacent.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    /**
     * What follows the day number in a day header: 今天, 昨天, or the weekday.
     */
    public static String getDateSuffix(Date date) {
        if (isToday(date)) {
            return "今天";
        }
        Calendar yesterday = Calendar.getInstance();
        // Calendar rolls over the year, so on 1 Jan this is 31 Dec of the year before.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(date, yesterday.getTime())) {
            return "昨天";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday, so Sunday maps to index 0, 星期日.
        return WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * The time of day, "HH:mm".
     */
    public static String formatTime(Date date) {
        // Builds a new formatter on every call, so no instance is shared between callers.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }
}
