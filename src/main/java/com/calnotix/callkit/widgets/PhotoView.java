/*
 * Draws a Fresco image through its own Matrix, which gesture handling changes and onDraw applies
 * to the canvas. Pinches and double taps go through zoomTo, and drags go through onScroll; both
 * end in clampAndInvalidate, which shifts the image back over the view's bounds and redraws.
 * onTouchEvent feeds every event to both detectors and decides whether the parent may intercept.
 * onSizeChanged resets the zoom.
 */
package com.calnotix.callkit.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 可缩放的图片：双指缩放、双击放大/还原，放大后可拖动；单击走点击监听。In a ViewPager a drag that
 * reaches the image's edge goes to the pager.
 */
public class PhotoView extends SimpleDraweeView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix matrix = new Matrix();
    /**
     * values receives the matrix entries in getScale, and rect the mapped view bounds in
     * mapBounds, so no objects are made per event.
     */
    private final float[] values = new float[9];
    private final RectF rect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout, so a double tap never also counts as a
                // click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1x goes back to 1x; otherwise the image zooms to 2.5x around the
                // tap.
                zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags while unzoomed and drags during a pinch are not handled here.
                if (getScale() <= 1f || scaleDetector.isInProgress()) {
                    return false;
                }
                mapBounds();
                // distanceX is the previous x minus the current x. A positive value means the
                // finger moved left, and the image can pan only while its right edge is still past
                // the view. The 1 px tolerance absorbs float rounding.
                boolean canPan = distanceX > 0 ? rect.right > getWidth() + 1 : rect.left < -1;
                if (!canPan && Math.abs(distanceX) > Math.abs(distanceY)) {
                    disallowParent(false);
                }
                matrix.postTranslate(-distanceX, -distanceY);
                clampAndInvalidate();
                return true;
            }
        });
    }

    private void disallowParent(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void mapBounds() {
        rect.set(0, 0, getWidth(), getHeight());
        matrix.mapRect(rect);
    }

    /**
     * Scales between 1x and MAX_SCALE around the focus point.
     */
    private void zoomTo(float scale, float focusX, float focusY) {
        // factor is relative to the current scale: at 2x, a request for 5x clamps to 4 and gives a
        // factor of 2.
        float factor = Math.max(1f, Math.min(scale, MAX_SCALE)) / getScale();
        matrix.postScale(factor, factor, focusX, focusY);
        clampAndInvalidate();
    }

    /**
     * Keeps the zoomed view covering its own bounds, so no gap opens at an edge.
     */
    private void clampAndInvalidate() {
        mapBounds();
        // At 1x or more the mapped rect is at least as large as the view, so only one side can
        // show a gap: a left edge at 30 px gives dx = -30.
        float dx = rect.left > 0 ? -rect.left : rect.right < getWidth() ? getWidth() - rect.right : 0;
        float dy = rect.top > 0 ? -rect.top : rect.bottom < getHeight() ? getHeight() - rect.bottom : 0;
        matrix.postTranslate(dx, dy);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed or pinching the pager keeps off, until a drag meets an edge (onScroll).
        if (getScale() > 1f || event.getPointerCount() > 1) {
            disallowParent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consuming keeps the whole gesture coming here. The scale detector runs first so
        // that isInProgress is current when onScroll checks it.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        matrix.reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(matrix);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
