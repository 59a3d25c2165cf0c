/*
 * Screen with a title bar and a back button that embeds a MomentsFragment in the R.id.content
 * container, creating it with a null argument.
 */
package com.calnotix.accounting.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.callkit.feed.MomentsFragment;

public class FuliActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuli);
        setupTitleBar();
        ((TextView) findView(R.id.page_title)).setText("福利社");
        findView(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The fragment is added inside a transaction that is committed at once.
        getSupportFragmentManager().beginTransaction().add(R.id.content, MomentsFragment
                .newInstance((String) null)).commit();
    }
}
