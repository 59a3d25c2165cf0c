/*
 * Decodes Base64 text, using Android's default flags, into a UTF-8 string.
 */
package com.calnotix.callkit.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class TextUtil {
    /**
     * Base64 text back to the UTF-8 string it encodes; null stays null.
     */
    public static String decode(String text) {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException.
        return text == null ? null : new String(Base64.decode(text, Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
