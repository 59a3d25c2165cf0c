/* Stand-in for Android-PickerView 3.x's BasePickerView (not served for this build): a dialog with a
 * cancel button, a title and a submit (确定) button above a row of NumberPicker columns. */
package com.bigkoo.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

public abstract class BasePickerView {
    public static final int ID_TITLE = android.R.id.title;
    public static final int ID_CANCEL = android.R.id.button2;
    public static final int ID_SUBMIT = android.R.id.button1;

    protected final Dialog dialog;
    protected final LinearLayout columns;
    protected final View submitView;

    /** Builds the dialog the builder describes (colors of 0 keep the defaults). */
    BasePickerView(BaseBuilder<?, ?> builder) {
        Context context = builder.context;
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = button(context, ID_CANCEL, "取消", builder.cancelColor);
        TextView titleView = new TextView(context);
        titleView.setId(ID_TITLE);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(builder.titleText);
        titleView.setTextSize(builder.titleSize);
        if (builder.titleColor != 0) {
            titleView.setTextColor(builder.titleColor);
        }
        Button submit = button(context, ID_SUBMIT, "确定", builder.submitColor);
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);

        columns = new LinearLayout(context);
        columns.setGravity(Gravity.CENTER);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(columns, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        // The library shows a non-dialog picker as a view added to the activity's content view.
        // This stub always uses a Dialog and only moves its window to the bottom at full width, so
        // show, dismiss and isShowing always act on a dialog.
        if (!builder.isDialog) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
                dismiss();
            }
        });
        submitView = submit;
    }

    private static Button button(Context context, int id, String text, int color) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setBackgroundColor(Color.TRANSPARENT);
        if (color != 0) {
            button.setTextColor(color);
        }
        return button;
    }

    /** Adds a column showing min..max, starting at value. */
    protected NumberPicker addColumn(String tag, int min, int max, int value, boolean cyclic) {
        NumberPicker picker = new NumberPicker(dialog.getContext());
        picker.setTag(tag);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(cyclic);
        columns.addView(picker);
        return picker;
    }

    /** Hands the picked values to the listener; the dialog dismisses afterwards. */
    protected abstract void onSubmit();

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /** What the time and the options pickers' builders share: the listener, the title bar and the dialog. */
    public abstract static class BaseBuilder<B extends BaseBuilder<B, L>, L> {
        final Context context;
        final L listener;
        String titleText = "";
        int titleSize = 18;
        int titleColor, submitColor, cancelColor;
        boolean outSideCancelable = true;
        boolean isDialog;

        BaseBuilder(Context context, L listener) {
            this.context = context;
            this.listener = listener;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setTitleText(String text) {
            titleText = text;
            return self();
        }

        public B setTitleSize(int sp) {
            titleSize = sp;
            return self();
        }

        public B setTitleColor(int color) {
            titleColor = color;
            return self();
        }

        public B setSubmitColor(int color) {
            submitColor = color;
            return self();
        }

        public B setCancelColor(int color) {
            cancelColor = color;
            return self();
        }

        public B setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return self();
        }

        /** True shows a centered dialog, false one anchored full width at the screen bottom. */
        public B isDialog(boolean isDialog) {
            this.isDialog = isDialog;
            return self();
        }
    }
}
