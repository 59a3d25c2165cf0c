/*
 * Base activity that reports pause and resume to the Umeng MobclickAgent and tints the custom
 * title bar on some devices. It also settles startup on the permission result: when every result
 * is granted it runs AppStartup.init, and in any other case it finishes the activity.
 */
package com.calnotix.accounting.base;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.calnotix.accounting.R;
import com.calnotix.accounting.main.AppStartup;
import com.calnotix.accounting.util.RomUtils;

/**
 * 所有Activity应该继承此类
 */
public class BaseActivity extends FragmentActivity {
    /**
     * 沉浸式标题栏
     */
    protected void setupTitleBar() {
        // Only on API 19 and 20, and only when the ROM is neither Flyme 4+ nor MIUI 6+, does the
        // custom title bar get the toolbar background. A layout without that view is skipped.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 && !RomUtils.isFlymeOs4OrAbove() && !RomUtils.isMiuiV6OrAbove()) {
            View customTitleBar = findViewById(R.id.custom_title_bar);
            if (customTitleBar != null)
                customTitleBar.setBackgroundResource(R.mipmap.toolbar_bg);
        }
    }

    /**
     * Unchecked cast: the caller's target type must match the view's real class, or a
     * ClassCastException is thrown at the assignment.
     */
    public <T extends View> T findView(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * 所有权限都被授予时继续启动，否则关闭页面
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array finishes the activity. Otherwise one denied result is enough
        // to finish, and init runs only when none is denied.
        if (permissions.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
            }
            AppStartup.init(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
