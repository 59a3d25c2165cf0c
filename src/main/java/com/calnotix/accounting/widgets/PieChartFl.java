/*
 * Draws five fixed, semi-transparent filled circles behind the children of a FrameLayout. Every
 * constructor leads to initialize, which sets up the single shared paint and reads each circle's
 * centre and radius once from dimension resources in pixels. onDraw paints the background through
 * the base call, then the circles. Children are drawn after onDraw, so they appear on top of the
 * circles.
 */
package com.calnotix.accounting.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calnotix.accounting.R;

/**
 * 在背景上绘制几个半透明的圆形装饰
 */
public class PieChartFl extends FrameLayout {

    private Paint paint;

    public PieChartFl(Context context) {
        // The shorter constructors delegate to the three-argument one, so initialize runs exactly
        // once whatever constructor the layout inflater uses.
        this(context, null);
    }

    public PieChartFl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChartFl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        // One anti-aliased fill paint is reused for all circles, so changing its colour changes
        // every circle.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#1A33B5E5"));
        paint.setStyle(Paint.Style.FILL);

        Resources res = context.getResources();
        // Positions are fixed pixel values from resources read at construction. They do not follow
        // the view's measured size, so a circle can fall outside a small view and be clipped.
        circle1X = res.getDimensionPixelSize(R.dimen.x78);
        circle1Y = res.getDimensionPixelSize(R.dimen.y200);
        circle1Radius = res.getDimensionPixelSize(R.dimen.x14);

        circle2X = res.getDimensionPixelSize(R.dimen.x675);
        circle2Y = res.getDimensionPixelSize(R.dimen.y44);
        circle2Radius = res.getDimensionPixelSize(R.dimen.x29);

        circle3X = res.getDimensionPixelSize(R.dimen.x950);
        circle3Y = res.getDimensionPixelSize(R.dimen.y322);
        circle3Radius = res.getDimensionPixelSize(R.dimen.x28);

        circle4X = res.getDimensionPixelSize(R.dimen.x150);
        circle4Y = res.getDimensionPixelSize(R.dimen.y820);
        circle4Radius = res.getDimensionPixelSize(R.dimen.x43);

        circle5X = res.getDimensionPixelSize(R.dimen.x980);
        circle5Y = res.getDimensionPixelSize(R.dimen.y790);
        circle5Radius = res.getDimensionPixelSize(R.dimen.x15);

        // A ViewGroup skips onDraw by default; clearing this flag makes the circles appear.
        setWillNotDraw(false);

    }


    /**
     * Centre x, centre y and radius in pixels for each circle, filled in by initialize.
     */
    private int circle1X, circle1Y, circle1Radius;
    private int circle2X, circle2Y, circle2Radius;
    private int circle3X, circle3Y, circle3Radius;
    private int circle4X, circle4Y, circle4Radius;
    private int circle5X, circle5Y, circle5Radius;

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing the background first keeps the circles above it instead of being painted over.
        super.onDraw(canvas);
        canvas.drawCircle(circle1X, circle1Y, circle1Radius, paint);

        canvas.drawCircle(circle2X, circle2Y, circle2Radius, paint);
        canvas.drawCircle(circle3X, circle3Y, circle3Radius, paint);
        canvas.drawCircle(circle4X, circle4Y, circle4Radius, paint);
        canvas.drawCircle(circle5X, circle5Y, circle5Radius, paint);
    }

}
