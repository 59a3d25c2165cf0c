/*
 * Maps a name to its section header. Names made only of digits get "定位". Otherwise the first
 * character decides: a Latin letter is uppercased, "1" gives "热门", and anything else gives "定位".
 */
package com.calnotix.accounting.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取分组显示的名称
 */
public class SectionNameUtils {

    public static String getSectionLetter(String name) {
        String sectionName;
        // TextUtils.isDigitsOnly returns true for an empty string, so "" gets "定位" before
        // substring(0, 1) runs. For example, "123" gives "定位" while "1a" gives "热门".
        if (TextUtils.isDigitsOnly(name)) {
            sectionName = "定位";
        } else {
            sectionName = name.substring(0, 1);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            Matcher matcher = pattern.matcher(sectionName);
            // e.g. "beijing" gives "B".
            if (matcher.matches()) {
                sectionName = sectionName.toUpperCase();
            } else if (sectionName.equals("0")) {
                sectionName = "定位";
            } else if (sectionName.equals("1")) {
                sectionName = "热门";
            } else {
                sectionName = "定位";
            }
        }
        return sectionName;
    }
}
