/*
 * Hosts two CategoryFragment pages, expense and income, in a ViewPager with tabs from
 * TabPagerIndicator. Both fragments are built once in onCreate and kept in the fragments array,
 * which the inner adapter reads for each page and for the page count.
 */
package com.calnotix.accounting.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.base.BaseFragment;
import com.calnotix.callkit.widgets.tabindicator.TabPagerIndicator;

public class CategoryManagerActivity extends BaseActivity implements View.OnClickListener {
    private TabPagerIndicator tabIndicator;
    private ViewPager viewPager;
    /**
     * Fixed at two entries; getCount returns this length, so the pager always has two pages.
     */
    private BaseFragment[] fragments = new BaseFragment[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_manager);
        setupTitleBar();
        ((TextView) findView(R.id.page_title)).setText("类别管理");
        findView(R.id.page_back).setOnClickListener(this);
        tabIndicator = findView(R.id.tabs);
        viewPager = findView(R.id.container);
        // Index 0 holds the expense list (false) and index 1 the income list (true). This order
        // must match the titles returned by getPageTitle.
        fragments[0] = CategoryFragment.newInstance(false);
        fragments[1] = CategoryFragment.newInstance(true);
        CategoryPagerAdapter adapter = new CategoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The indicator is bound only after the pager has its adapter.
        tabIndicator.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back:
                finish();
                break;
        }
    }

    /**
     * Returns the fragments prebuilt in onCreate instead of creating new ones in getItem.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the income title; with two pages, 0 gives "支出" and 1
            // gives "收入".
            return position == 0 ? "支出" : "收入";
        }
    }
}
