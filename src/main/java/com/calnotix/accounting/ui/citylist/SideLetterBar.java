/*
 * Draws the section labels evenly down its height. On touch it maps the finger's y to a label,
 * calls the listener with that label and shows it in the overlay. The labels after the first two
 * are the letters SideLetterBar can hand to CityListAdapter.getPositionForLetter. The overlay and
 * listener are optional and set after construction.
 */
package com.calnotix.accounting.ui.citylist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calnotix.accounting.R;

/**
 * 城市列表右侧的字母索引条。按住或滑过时回调所在的字母，并在 overlay 里放大显示。
 */
public class SideLetterBar extends View {
    /**
     * The first two labels match the header keys CityListAdapter registers for rows 0 and 1.
     */
    private static final String[] LETTERS = {"定位", "热门", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float maxTextSize;
    /**
     * Index of the touched label, or -1 when nothing is pressed; drawn in bold.
     */
    private int choose = -1;
    private TextView overlay;
    private OnLetterChangeListener listener;

    public SideLetterBar(Context context) {
        this(context, null);
    }

    public SideLetterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An 11sp cap on the label size, converted to pixels for this display.
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics());
        paint.setColor(getResources().getColor(R.color.text_minor));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOverlay(TextView overlay) {
        this.overlay = overlay;
    }

    public void setOnLetterChangeListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each of the 28 labels gets an equal slice of the height.
        float cell = (float) getHeight() / LETTERS.length;
        // For example, at 560 px tall each cell is 20 px, giving a size of min(11sp in px, 16 px).
        paint.setTextSize(Math.min(maxTextSize, cell * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setFakeBoldText(i == choose);
            // ascent is negative, so this puts the text's vertical middle at the cell's middle.
            float y = cell * i + (cell - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, y = 100 on a 560 px bar gives 100/560*28 = 5, which is "D". Clamping covers
        // a finger dragged above or below the bar.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        index = Math.max(0, Math.min(index, LETTERS.length - 1));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setBackgroundColor(0x22000000);
                // Reports only on a change of label, so sliding within one cell does not repeat
                // the callback.
                if (index != choose) {
                    choose = index;
                    if (listener != null) {
                        listener.onLetterChanged(LETTERS[index]);
                    }
                    if (overlay != null) {
                        overlay.setText(LETTERS[index]);
                        overlay.setVisibility(VISIBLE);
                    }
                    invalidate();
                }
                // Consuming DOWN is what keeps MOVE and UP coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                // Clears the bold label and hides the overlay when the finger lifts or the gesture
                // is cancelled.
                choose = -1;
                if (overlay != null) {
                    overlay.setVisibility(GONE);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnLetterChangeListener {
        void onLetterChanged(String letter);
    }
}
