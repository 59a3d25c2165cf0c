/*
 * Styles the first number inside a text by recolouring and resizing it, and leaves the rest of the
 * text as it is.
 */
package com.calnotix.callkit.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanUtil {
    /**
     * Matches an integer or a decimal: in "¥19.9/分钟" it finds "19.9", and in "1.x" only "1".
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * The first number in the text (the price) in the accent colour at textPx pixels.
     */
    public static SpannableString createPriceSpan(Resources resources, String text, int textPx) {
        SpannableString span = new SpannableString(text);
        Matcher matcher = NUMBER.matcher(text);
        // Text without digits comes back unstyled; both spans cover exactly the matched
        // characters.
        if (matcher.find()) {
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5A8A")), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new AbsoluteSizeSpan(textPx), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
