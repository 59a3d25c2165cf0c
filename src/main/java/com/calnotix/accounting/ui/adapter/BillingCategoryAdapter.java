/*
 * Renders one KACategory per grid cell. convert picks the icon by building a mipmap resource name
 * from the category's icon plus a "_selected" suffix when it is picked. It looks that name up at
 * run time and picks the background from the income flag. The selected state is pushed onto the
 * icon view, so the cell also needs notifying after isSelected changes.
 */
package com.calnotix.accounting.ui.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.KACategory;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

/**
 * The category grid of the bill editor: each cell shows the icon and title, and the picked one
 * shows its selected icon on its kind's coloured background.
 */
public class BillingCategoryAdapter extends BaseQuickAdapter<KACategory, BaseViewHolder> {

    public BillingCategoryAdapter(@Nullable List<KACategory> data) {
        super(R.layout.item_billing_category, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, KACategory item) {
        // For example, icon "food" on a selected item becomes "food_selected", so each icon needs
        // both resources under those exact names.
        String icon = item.realmGet$icon() + (item.isSelected ? "_selected" : "");
        ImageView iconView = helper.getView(R.id.icon);
        // getIdentifier returns 0 when no mipmap has that name, and it searches the fixed package
        // string rather than the running one.
        iconView.setImageResource(mContext.getResources().getIdentifier(icon, "mipmap", "com.calnotix.accounting"));
        iconView.setBackgroundResource(item.realmGet$incomeFlag() ? R.drawable.sel_billing_income_cg : R.drawable.sel_billing_pay_cg);
        // The selected view state is set after the background, so a state-dependent background
        // reflects this pick.
        iconView.setSelected(item.isSelected);
        helper.setText(R.id.name, item.realmGet$title());
    }
}
