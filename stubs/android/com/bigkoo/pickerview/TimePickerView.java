/* Stand-in for Android-PickerView 3.x's TimePickerView (not served for this build): a picker dialog
 * with one NumberPicker column per field that setType turns on (tags "year", "month", "day",
 * "hours", "minutes", "seconds"); submit hands back the Date built from the columns over the
 * setDate value. */
package com.bigkoo.pickerview;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {
    private static final String[] TAGS = {"year", "month", "day", "hours", "minutes", "seconds"};
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final OnTimeSelectListener listener;
    private final Calendar start;
    private final NumberPicker[] pickers = new NumberPicker[6];

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public TimePickerView(Builder builder) {
        super(builder);
        listener = builder.listener;
        start = (Calendar) (builder.date != null ? builder.date : Calendar.getInstance()).clone();
        for (int i = 0; i < 6; i++) {
            if (!builder.type[i]) {
                continue;
            }
            int value = start.get(FIELDS[i]) + (i == 1 ? 1 : 0);
            int min = i == 0 ? 1900 : i == 1 || i == 2 ? 1 : 0;
            int max = i == 0 ? 2100 : i == 1 ? 12 : i == 2 ? start.getActualMaximum(Calendar.DAY_OF_MONTH)
                    : i == 3 ? 23 : 59;
            NumberPicker picker = addColumn(TAGS[i], min, max, Math.max(min, Math.min(max, value)), builder.cyclic);
            // The library applies the content size on every API level. NumberPicker.setTextSize
            // exists only from API 29, so below that this stub ignores contentSize.
            if (Build.VERSION.SDK_INT >= 29) {
                picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.contentSize,
                        picker.getResources().getDisplayMetrics()));
            }
            final String label = builder.labels[i];
            // In the library a center label is drawn next to the selected item inside the wheel.
            // This stub instead adds one fixed TextView after the column.
            if (builder.centerLabel) {
                TextView labelView = new TextView(builder.context);
                labelView.setText(label);
                columns.addView(labelView);
            } else {
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        return value + label;
                    }
                });
            }
            pickers[i] = picker;
        }
        NumberPicker.OnValueChangeListener dayRange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (pickers[2] != null) {
                    pickers[2].setMaxValue(picked().getActualMaximum(Calendar.DAY_OF_MONTH));
                }
            }
        };
        for (int i = 0; i < 2; i++) {
            if (pickers[i] != null) {
                pickers[i].setOnValueChangedListener(dayRange);
            }
        }
    }

    /** The start date with each shown column's value; the day is clamped to the picked month. */
    private Calendar picked() {
        Calendar c = (Calendar) start.clone();
        int day = pickers[2] != null ? pickers[2].getValue() : c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            if (pickers[i] != null && i != 2) {
                c.set(FIELDS[i], pickers[i].getValue() - (i == 1 ? 1 : 0));
            }
        }
        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return c;
    }

    @Override
    protected void onSubmit() {
        listener.onTimeSelect(picked().getTime(), submitView);
    }

    public static class Builder extends BaseBuilder<Builder, OnTimeSelectListener> {
        private boolean[] type = {true, true, true, true, true, true};
        private int contentSize = 18;
        private boolean cyclic;
        private Calendar date;
        private String[] labels = {"", "", "", "", "", ""};
        private boolean centerLabel = true;

        public Builder(Context context, OnTimeSelectListener listener) {
            super(context, listener);
        }

        /** Shown columns: year, month, day, hours, minutes, seconds. */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setContentSize(int sp) {
            contentSize = sp;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            labels = new String[]{year, month, day, hours, mins, seconds};
            return this;
        }

        /** True shows each label once beside its column, false appends it to every value. */
        public Builder isCenterLabel(boolean centerLabel) {
            this.centerLabel = centerLabel;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
