/* Stand-in for MPAndroidChart 3.0.x's PieDataSet (not served for this build): the entries of a pie
 * with their slice colors (cycled), slice spacing, value text style and highlight switch. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.text.DecimalFormat;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private float sliceSpace;
    private boolean autoDisableSliceSpacing;
    private boolean highlightEnabled = true;
    private PercentFormatter valueFormatter;
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;

    /** The label names the set; the chart shows only the entries' labels. */
    public PieDataSet(List<PieEntry> yVals, String label) {
        entries = yVals;
    }

    /** Entries here carry no icons, so there is nothing to switch. */
    public void setDrawIcons(boolean enabled) {
    }

    /** Gap between slices in dp, kept within 0..20. */
    public void setSliceSpace(float spaceDp) {
        sliceSpace = Math.max(0f, Math.min(20f, spaceDp));
    }

    public float getSliceSpace() {
        return sliceSpace;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    /** Color of the slice at index, cycling through the colors. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    /** Drops the slice gaps when a slice is too narrow to hold them. */
    public void setAutomaticallyDisableSliceSpacing(boolean autoDisable) {
        autoDisableSliceSpacing = autoDisable;
    }

    public boolean isAutomaticallyDisableSliceSpacingEnabled() {
        return autoDisableSliceSpacing;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public PieEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    /** Sum of the entries' absolute values. */
    public float getYValueSum() {
        float sum = 0;
        for (PieEntry entry : entries) {
            sum += Math.abs(entry.getValue());
        }
        return sum;
    }

    void setValueFormatter(PercentFormatter formatter) {
        valueFormatter = formatter;
    }

    /** Text for a value, one decimal unless a formatter is set. */
    public String formatValue(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value)
                : new DecimalFormat("###,###,##0.0").format(value);
    }

    void setValueTextSize(float sizeDp) {
        valueTextSize = sizeDp;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
