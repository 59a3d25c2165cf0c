/*
 * Detects MIUI and Flyme and their major versions by reading build properties through reflection
 * on android.os.SystemProperties. Each version check reads a property and gets an empty string
 * when the ROM does not match. It then parses a version number from that string, and an unparsable
 * value gives false.
 */
package com.calnotix.accounting.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * ROM的工具类
 * Various Rom Utils
 */
public class RomUtils {
    /**
     * 通过反射获取系统属性
     */
    private static String getSystemProperty(String propName, String defaultValue) {
        // Any reflection failure is caught and printed and the default is returned, so callers get
        // an empty string rather than an exception.
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, propName, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 判断手机系统是否是MIUI
     */
    public static boolean isMiui() {
        String miuiVersionName = getSystemProperty("ro.miui.ui.version.name", "");
        return !TextUtils.isEmpty(miuiVersionName);
    }

    /**
     * 判断手机系统是否大于等于MIUI6
     */
    public static boolean isMiuiV6OrAbove() {
        String miuiVersionName = getMiuiVersionName();
        if (!miuiVersionName.isEmpty()) {
            try {
                // Drops the first character and parses the rest, e.g. "V10" gives 10 and "V5"
                // gives 5.
                int miuiVersionCode = Integer.valueOf(miuiVersionName.substring(1));
                return miuiVersionCode >= 6;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取系统属性ro.miui.ui.version.name
     *
     * @return miui版本
     */
    public static String getMiuiVersionName() {
        if (isMiui()) {
            return getSystemProperty("ro.miui.ui.version.name", "");
        } else {
            return "";
        }
    }

    /**
     * 判断手机系统是否是Flyme
     */
    public static boolean isFlyme() {
        // Matches "flyme" anywhere in the display id, ignoring case.
        String displayId = getDisplayId();
        return displayId.toLowerCase().contains("flyme");
    }

    /**
     * 判断手机系统是否是Flyme(大于等于Flyme4.0版本)
     */
    public static boolean isFlymeOs4OrAbove() {
        String flymeVersionId = getFlymeVersionId();
        if (!flymeVersionId.isEmpty()) {
            try {
                // Reads a single digit: at index 9 when the id contains "os", e.g. "Flyme OS 4.5"
                // gives 4, otherwise at index 6, e.g. "Flyme 5.1" gives 5.
                int osVersionCode = flymeVersionId.toLowerCase().contains("os")
                        ? Integer.valueOf(flymeVersionId.substring(9, 10))
                        : Integer.valueOf(flymeVersionId.substring(6, 7));
                return osVersionCode >= 4;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取系统属性ro.build.display.id
     *
     * @return flyme版本
     */
    public static String getFlymeVersionId() {
        if (isFlyme()) {
            return getSystemProperty("ro.build.display.id", "");
        } else {
            return "";
        }
    }

    /**
     * 获取系统属性
     *
     * @return 系统属性
     */
    private static String getDisplayId() {
        return getSystemProperty("ro.build.display.id", "");
    }
}
