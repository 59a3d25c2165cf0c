/*
 * Shows the about screen: it inflates its layout, calls the base class's setupTitleBar and sets
 * the page title text.
 */
package com.calnotix.accounting.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;

public class VersionActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        setupTitleBar();
        ((TextView)findView(R.id.page_title)).setText("关于我们");
    }
}
