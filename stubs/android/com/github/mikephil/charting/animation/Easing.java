/* Stand-in for MPAndroidChart 3.0.x's Easing (not served for this build): names the easing of a
 * chart animation; charts here redraw at once. */
package com.github.mikephil.charting.animation;

public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}
