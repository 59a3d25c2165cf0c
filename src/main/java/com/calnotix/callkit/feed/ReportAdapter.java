/*
 * Shows a list of report reasons with checkboxes, ending in a footer row for a free-text reason.
 * The last adapter position gets the footer holder and every other position gets an item holder.
 * Both holders write the user's choices straight back into the bound ReportReason objects:
 * isChecked from the checkbox, and for the footer also key from the trimmed text. The caller
 * therefore reads the result from the data list, not from the views.
 */
package com.calnotix.callkit.feed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.adapter.BaseListAdapter;
import com.calnotix.callkit.adapter.BaseViewHolder2;
import com.calnotix.callkit.adapter.OnChildClickListener;
import com.calnotix.callkit.bean.ReportReason;

import java.util.Locale;

public class ReportAdapter extends BaseListAdapter<ReportReason> {

    public ReportAdapter(OnChildClickListener onItemClickListener) {
        super(onItemClickListener);
    }

    @Override
    public BaseViewHolder2<ReportReason> createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new ReportItemHolder(inflate(parent, R.layout.callkit_item_report), listener);
        }
        return new ReportFooterHolder(inflate(parent, R.layout.callkit_footer_report), listener);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is chosen by position alone: if getItemCount returns 5, only position 4 is
        // type 1.
        return position == getItemCount() - 1 ? 1 : 0;
    }

    public static class ReportItemHolder extends BaseViewHolder2<ReportReason> implements CompoundButton.OnCheckedChangeListener {
        public final TextView descView;
        public final CheckBox checkBox;

        public ReportItemHolder(View view, OnChildClickListener listener) {
            super(view, listener);
            descView = view.findViewById(R.id.tv_desc);
            checkBox = view.findViewById(R.id.cb);
            // Registered once here, so the setChecked call in onBind fires it too. It then writes
            // back the value just read from data, leaving data unchanged.
            checkBox.setOnCheckedChangeListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onBind() {
            super.onBind();
            checkBox.setChecked(data.isChecked);
            descView.setText(data.label);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            data.isChecked = isChecked;
        }

        @Override
        public void onClick(View view) {
            // A tap anywhere on the row toggles the box, which runs onCheckedChanged and updates
            // data. Clicks on any other view go to the base handler.
            if (view == itemView) checkBox.toggle();
            else super.onClick(view);
        }
    }

    public static class ReportFooterHolder extends BaseViewHolder2<ReportReason> {
        private final CheckBox checkBox;
        private final EditText editText;
        private final TextView limitView;
        private final View editArea;

        public ReportFooterHolder(View view, OnChildClickListener listener) {
            super(view, listener);
            checkBox = view.findViewById(R.id.cb);
            editText = view.findViewById(R.id.et);
            limitView = view.findViewById(R.id.tv_limit);
            editArea = view.findViewById(R.id.edit_area);

            // Tapping this view toggles the footer checkbox, and the checked listener below then
            // shows or hides the text area and stores the state.
            view.findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editArea.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    data.isChecked = isChecked;
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // This counts raw characters, spaces included, while key stores the trimmed
                    // text, so typing "ab " shows 3/300 and saves "ab".
                    limitView.setText(String.format(Locale.getDefault(), "%d/300", s.length()));
                }

                @Override
                public void afterTextChanged(Editable s) {
                    data.key = editText.getText().toString().trim();
                }
            });
        }
    }
}
