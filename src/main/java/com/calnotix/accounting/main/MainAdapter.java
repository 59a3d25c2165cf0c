/*
 * Binds a sectioned list of bills: header rows show a day with its pay and income totals, and item
 * rows show one record's category, remark, icon and signed amount. Taps on a row's content or
 * delete view and long presses on the content go to the SwipeListener with the adapter position,
 * and rows with no current position are skipped.
 */
package com.calnotix.accounting.main;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.BillSection;
import com.calnotix.accounting.util.DateFormatUtil;
import com.calnotix.accounting.widgets.SwipeListener;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MainAdapter extends BaseSectionQuickAdapter<BillSection, BaseViewHolder> {
    /**
     * Receives the open and close events from every row.
     */
    private final SwipeListener listener;

    public MainAdapter(List<BillSection> data, SwipeListener listener) {
        // The first layout is for bill rows and the second for section headers.
        super(R.layout.item_main_bill, R.layout.item_main_section, data);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, BillSection section) {
        bindItem(holder, section);
    }

    @Override
    protected void convertHead(BaseViewHolder holder, BillSection section) {
        bindHeader(holder, section);
    }

    protected void bindHeader(final BaseViewHolder holder, final BillSection section) {
        // Shows the day of month, such as "05日 ", followed by a suffix from DateFormatUtil; totals
        // print with two decimals in the default locale.
        holder.setText(R.id.date, new SimpleDateFormat("dd日 ", Locale.getDefault()).format(section.time)
                        + DateFormatUtil.getDateSuffix(section.time))
                .setText(R.id.pay, String.format(Locale.getDefault(), "支出：%.2f", section.totalPay))
                .setText(R.id.income, String.format(Locale.getDefault(), "收入：%.2f", section.totalIncome));
    }

    protected void bindItem(final BaseViewHolder holder, BillSection section) {
        Resources res = mContext.getResources();
        // Each row's bill is in section.t, and its category supplies both the title and the icon
        // name.
        String title = section.t.realmGet$category().realmGet$title();
        holder.setText(R.id.name, title)
                .setOnClickListener(R.id.del, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is NO_POSITION while the holder is detached or waiting for
                        // layout, so clicks at that moment are ignored.
                        int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Both the delete button and the content row report onOpen with
                            // the clicked view.
                            listener.onOpen(v, holder.getAdapterPosition());
                        }
                    }
                })
                .setOnClickListener(R.id.content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onOpen(v, holder.getAdapterPosition());
                        }
                    }
                })
                .setOnLongClickListener(R.id.content, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            // Passes the row's parent view rather than the content view, and
                            // returns true to consume the press so no click follows.
                            listener.onClose((View) v.getParent(), holder.getAdapterPosition());
                            return true;
                        }
                        // Returning false lets the press go on when the row has no position.
                        return false;
                    }
                });

        TextView remark = holder.getView(R.id.remark);
        // Both branches set visibility because rows are recycled, and a hidden remark must
        // reappear for a bill that has one.
        if (TextUtils.isEmpty(section.t.realmGet$remark())) {
            remark.setVisibility(View.GONE);
        } else {
            remark.setVisibility(View.VISIBLE);
            remark.setText(section.t.realmGet$remark());
        }

        ImageView icon = holder.getView(R.id.icon);
        String iconName = section.t.realmGet$category().realmGet$icon();
        // A category icon named "food" loads the mipmap "food_selected" from the app package;
        // getIdentifier returns 0 when no such resource exists.
        int iconId = res.getIdentifier(iconName + "_selected", "mipmap", "com.calnotix.accounting");
        // Income and pay rows use different background selectors, and setSelected(true) below puts
        // them in their selected state.
        icon.setBackgroundResource(section.t.realmGet$incomeFlag() ?
                R.drawable.sel_billing_income_cg : R.drawable.sel_billing_pay_cg);
        icon.setSelected(true);
        icon.setImageResource(iconId);

        // Income amounts get a "+" and the income color, all others a "-" and the primary color;
        // for example, a pay of 12.5 shows as "-12.50".
        int color = res.getColor(section.t.realmGet$incomeFlag() ? R.color.income : R.color.colorPrimary);
        holder.setText(R.id.money, String.format(Locale.getDefault(),
                section.t.realmGet$incomeFlag() ? "+%.2f" : "-%.2f", section.t.realmGet$money()))
                .setTextColor(R.id.money, color);
    }
}
