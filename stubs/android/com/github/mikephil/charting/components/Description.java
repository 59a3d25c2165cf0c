/* Stand-in for MPAndroidChart 3.0.x's Description (not served for this build): whether the chart
 * draws its description text in the bottom right corner. */
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getText() {
        return "Description Label";
    }
}
