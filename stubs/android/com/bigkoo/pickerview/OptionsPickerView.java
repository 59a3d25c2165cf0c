/* Stand-in for Android-PickerView 3.x's OptionsPickerView (not served for this build): a picker
 * dialog with one NumberPicker column (tag "options1") listing each item's toString(); submit hands
 * back the picked index. */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final NumberPicker picker;
    private List<T> items;

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public OptionsPickerView(Builder builder) {
        super(builder);
        listener = builder.listener;
        picker = addColumn("options1", 0, 0, 0, false);
    }

    public void setPicker(List<T> items) {
        this.items = items;
        String[] names = new String[Math.max(1, items.size())];
        names[0] = "";
        for (int i = 0; i < items.size(); i++) {
            names[i] = String.valueOf(items.get(i));
        }
        picker.setDisplayedValues(null);
        picker.setValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
    }

    /** Reports nothing while there is no item to pick. */
    @Override
    protected void onSubmit() {
        if (items != null && !items.isEmpty()) {
            listener.onOptionsSelect(picker.getValue(), 0, 0, submitView);
        }
    }

    public static class Builder extends BaseBuilder<Builder, OnOptionsSelectListener> {
        public Builder(Context context, OnOptionsSelectListener listener) {
            super(context, listener);
        }
    }
}
