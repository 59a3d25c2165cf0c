/*
 * Hosts two tab fragments in one container and switches them with hide and show, so each keeps its
 * state. The selected tab and the existing fragments are restored after recreation through saved
 * state and fragment tags. Pressing back twice within two seconds exits. A separate button opens
 * AccountingActivity, and onCreate starts a version check.
 */
package com.calnotix.accounting.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.ui.AccountingActivity;
import com.calnotix.accounting.ui.MineFragment;
import com.calnotix.callkit.util.ToastUtils;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Index 0 is the main tab and index 1 the second; showFragment relies on there being exactly
     * two and uses 1 - index for the other.
     */
    private final CheckedTextView[] tabTexts = new CheckedTextView[2];
    private final ImageView[] tabIcons = new ImageView[2];

    private int currentIndex = 0;
    private long lastBackPressTime;
    private Fragment[] fragments = new Fragment[2];

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the toast and records the time; a second press at
        // 11500 is within 2000 ms and exits, while one at 12500 shows the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastUtils.showToast(this, "再按一次退出", Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab0: {
                // Clicking the tab that is already selected does nothing, so no needless
                // transaction runs.
                if (currentIndex != 0) showFragment(0);
                break;
            }
            case R.id.tab1: {
                if (currentIndex != 1) showFragment(1);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupTitleBar();
        if (savedInstanceState != null) {
            // Read before showFragment below so the tab shown before recreation is selected again.
            currentIndex = savedInstanceState.getInt("lastIndex");
        }
        tabTexts[0] = findViewById(R.id.main);
        tabTexts[1] = findViewById(R.id.local);
        tabIcons[0] = findView(R.id.main_icon);
        tabIcons[1] = findView(R.id.settings_icon);
        findView(R.id.tab0).setOnClickListener(this);
        findView(R.id.tab1).setOnClickListener(this);
        // 恢复
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already re-added the old fragments, so
            // they are found by the tags showFragment gives them instead of being created twice.
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragments[0] = fragmentManager.findFragmentByTag("fragment:main");
            fragments[1] = fragmentManager.findFragmentByTag("fragment:local");
        }
        // New instances are made only when no fragment was found, as on a first launch.
        if (fragments[0] == null) {
            fragments[0] = new MainFragment();
        }
        if (fragments[1] == null) {
            fragments[1] = new MineFragment();
        }
        showFragment(currentIndex);

        findViewById(R.id.account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AccountingActivity.class));
            }
        });

        AppStartup.checkVersion(this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back to reselect the same tab.
        outState.putInt("lastIndex", currentIndex);
    }

    public void showFragment(int index) {
        currentIndex = index;
        // Clears the other tab before checking this one, so only one tab looks selected.
        tabTexts[1 - index].setChecked(false);
        tabIcons[1 - index].setSelected(false);

        tabTexts[index].setChecked(true);
        tabIcons[index].setSelected(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A fragment is added on its first display and only hidden afterwards, never removed, so
        // switching back keeps its views and state.
        if (fragments[1 - index].isAdded()) {
            transaction.hide(fragments[1 - index]);
        }
        if (fragments[index].isAdded()) {
            transaction.show(fragments[index]);
        } else {
            // These tags must match the lookups in onCreate.
            transaction.add(R.id.fragments, fragments[index], index == 0 ? "fragment:main" : "fragment:local");
        }
        transaction.commit();
    }
}
