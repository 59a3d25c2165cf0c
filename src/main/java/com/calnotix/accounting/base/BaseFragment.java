/*
 * Base fragment whose subclasses supply only a layout id. onCreateView inflates that layout into
 * rootView and applies the same title bar tint as BaseActivity, and findView then searches that
 * root.
 */
package com.calnotix.accounting.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotix.accounting.R;
import com.calnotix.accounting.util.RomUtils;

/**
 * 所有Fragment应该继承此类
 */

public abstract class BaseFragment extends Fragment {
    protected View rootView;

    protected abstract int getLayoutId();

    /**
     * 加载布局并设置标题栏
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before initTitleBar runs, because findView searches rootView and a
        // null root would throw a NullPointerException.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initTitleBar();
        return rootView;
    }

    /**
     * 沉浸式标题栏
     */
    protected void initTitleBar() {
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 && !RomUtils.isFlymeOs4OrAbove() && !RomUtils.isMiuiV6OrAbove()) {
            View customTitleBar = findView(R.id.custom_title_bar);
            if (customTitleBar != null)
                customTitleBar.setBackgroundResource(R.mipmap.toolbar_bg);
        }
    }

    public <T extends View> T findView(int id) {
        return (T) rootView.findViewById(id);
    }
}
