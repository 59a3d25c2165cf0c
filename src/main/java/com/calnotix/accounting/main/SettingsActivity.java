/*
 * Shows the settings screen and routes its taps. The options are back, opening an external link, a
 * manual version check, the about page, password reset through LoginActivity, and logout for users
 * who are not guests.
 */
package com.calnotix.accounting.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.auth.LoginActivity;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.bean.IntentExtra;
import com.calnotix.accounting.ui.VersionActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.sdk.SdkHelper;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private View resetPwdView;
    private View logoutView;
    private UserInfo user;

    /**
     * Shared handler for the views registered in onCreate. version and version_info both run a
     * manual check, which also shows a toast when the app is already up to date.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_back:
                finish();
                break;
            case R.id.qq_info:
                // The try catches a failure to start the view intent, for example when no app can
                // handle it, so the tap can't crash the screen.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://jq.qq.com/?_wv=1027&k=GROUP_KEY")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.version_info:
            case R.id.version:
                // Passing true makes the check report the up-to-date case, unlike automatic
                // checks.
                AppStartup.checkVersion(this, true);
                break;
            case R.id.about:
                startActivity(new Intent(this, VersionActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupTitleBar();

        user = UserInfo.MINE;

        findViewById(R.id.page_back).setOnClickListener(this);
        findViewById(R.id.version).setOnClickListener(this);
        ((TextView) findViewById(R.id.page_title)).setText("设置");

        findViewById(R.id.qq_info).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        TextView versionInfo = findViewById(R.id.version_info);
        versionInfo.setText("版本更新(v1.0.0)");
        versionInfo.setOnClickListener(this);

        resetPwdView = findViewById(R.id.reset_pwd);
        resetPwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginActivity opens in password-reset mode, chosen through the KEY_LOGIN extra.
                startActivity(new Intent(SettingsActivity.this, LoginActivity.class)
                        .putExtra(IntentExtra.KEY_LOGIN, IntentExtra.AUTH_RESETPWD));
            }
        });

        // The logout entry is made visible and clickable only for users who are not guests. For
        // guests it keeps the layout's visibility and gets no listener.
        logoutView = findView(R.id.logout);
        if (!UserInfo.MINE.isGuest()) {
            logoutView.setVisibility(View.VISIBLE);
            logoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The settings screen closes right after logout.
                    SdkHelper.logout();
                    finish();
                }
            });
        }
    }
}
