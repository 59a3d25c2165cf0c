/*
 * Supplies a TypeEvaluator that moves a point along a curve during a property animation.
 */
package com.calnotix.callkit.util;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

public class BezierUtil {
    /**
     * A quadratic Bézier curve from the start to the end point, bent towards the control point.
     */
    public static class BezierEvaluator implements TypeEvaluator<PointF> {
        private final PointF control;

        public BezierEvaluator(PointF control) {
            this.control = control;
        }

        @Override
        public PointF evaluate(float t, PointF start, PointF end) {
            // Computes u²·start + 2ut·control + t²·end with u = 1 − t; at t = 0.5 that is a
            // quarter of start, half of control and a quarter of end.
            float u = 1 - t;
            return new PointF(u * u * start.x + 2 * u * t * control.x + t * t * end.x,
                    u * u * start.y + 2 * u * t * control.y + t * t * end.y);
        }
    }
}
