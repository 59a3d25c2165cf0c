/* Stand-in for MPAndroidChart 3.0.x's Highlight (not served for this build): marks one entry, by
 * its index x in the data set. */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;

    public Highlight(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
