/* Stand-in for MPAndroidChart 3.0.x's Legend (not served for this build): whether the chart draws
 * its row of color keys with entry labels. */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
