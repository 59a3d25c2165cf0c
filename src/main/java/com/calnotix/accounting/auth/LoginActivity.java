/*
 * Single activity that hosts the authentication screens as fragments, swapping one at a time into
 * the content container and updating the title. Fragments report navigation through onViewEvent
 * with an IntentExtra page code, and that method records the code in currentPage and builds the
 * matching fragment. loginType holds the page the activity was launched for. It decides back
 * behaviour and whether the profile screen edits or adds. Back presses from the system and from
 * the title bar's back view both go through onBackEvent, which may navigate instead of exiting.
 */
package com.calnotix.accounting.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.bean.IntentExtra;
import com.calnotix.callkit.base.OnViewEventListener;
import com.calnotix.callkit.bean.event.UserInfoEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;

public class LoginActivity extends BaseActivity implements OnViewEventListener {

    /**
     * Last page code passed to onViewEvent, including AUTH_FINISH.
     */
    private int currentPage = 0;
    /**
     * Launch mode read from the intent. onCreate normalizes it to AUTH_FORGET, AUTH_PROFILE,
     * AUTH_RESETPWD or AUTH_LOGIN.
     */
    private int loginType;
    private TextView titleView;

    /**
     * Returns true when the caller should close the activity. Pages not listed, such as
     * AUTH_RESETPWD, fall through and return true.
     */
    public boolean onBackEvent() {
        boolean shouldExit = true;
        switch (currentPage) {
            case IntentExtra.AUTH_LOGIN: {
                //登录页面直接可退出
                break;
            }
            case IntentExtra.AUTH_FORGET: {
                //忘记密码返回登录
                onViewEvent(IntentExtra.AUTH_LOGIN, null);
                shouldExit = false;
                break;
            }
            case IntentExtra.AUTH_REGISTER: {
                //注册页面返回也是直接进入登录页面
                onViewEvent(IntentExtra.AUTH_LOGIN, null);
                shouldExit = false;
                break;
            }
            // shouldExit stays true here even after navigating, so the activity closes either way.
            // For an edit launch, AUTH_FINISH also posts the user update event first.
            case IntentExtra.AUTH_PROFILE: {
                //信息补充或者修改：修改时通知退出，否则回到登录，随后都退出该页面
                onViewEvent(loginType == IntentExtra.AUTH_PROFILE ? IntentExtra.AUTH_FINISH : IntentExtra.AUTH_LOGIN, null);
                break;
            }
            case IntentExtra.AUTH_NICKNAME: {
                //昵称页面返回信息补充页面
                onViewEvent(IntentExtra.AUTH_PROFILE, null);
                shouldExit = false;
                break;
            }
        }
        return shouldExit;
    }

    @Override
    public void onBackPressed() {
        // Runs only when onBackEvent allows exit; otherwise it has already shown another page.
        if (onBackEvent()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_title_bar);

        setupTitleBar();

        // titleView must be set before the switch below, because onViewEvent writes the title.
        titleView = findViewById(R.id.page_title);
        loginType = getIntent().getIntExtra(IntentExtra.KEY_LOGIN, IntentExtra.AUTH_LOGIN);
        switch (loginType) {
            case IntentExtra.AUTH_FORGET:
            case IntentExtra.AUTH_PROFILE:
            case IntentExtra.AUTH_RESETPWD: {
                onViewEvent(loginType, null);
                break;
            }
            // Any unknown or missing launch code is treated as login, so later loginType checks
            // only see the listed values. Example: launching with AUTH_REGISTER opens login, not
            // registration.
            default: {
                loginType = IntentExtra.AUTH_LOGIN;
                onViewEvent(IntentExtra.AUTH_LOGIN, null);
                break;
            }
        }


        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onBackEvent()) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onViewEvent(int event, Object data) {
        // Recorded before the switch so that onBackEvent sees the page now shown.
        currentPage = event;

        switch (event) {
            //通知用户信息更新并退出该Activity
            case IntentExtra.AUTH_FINISH: {
                EventBus.post(new UserInfoEvent(UserInfo.MINE, true));
                finish();
                break;
            }
            //导航到登录界面
            case IntentExtra.AUTH_LOGIN: {
                updateFragment(new LoginFragment());
                titleView.setText(R.string.login);
                break;
            }
            //导航到忘记密码界面
            case IntentExtra.AUTH_FORGET:
            case IntentExtra.AUTH_RESETPWD: {
                updateFragment(RegisterFragment.newInstance(true));
                titleView.setText(R.string.reset_password);
                break;
            }
            //导航到注册界面
            case IntentExtra.AUTH_REGISTER: {
                updateFragment(RegisterFragment.newInstance(false));
                titleView.setText(R.string.register);
                break;
            }
            //导航到完善信息界面
            case IntentExtra.AUTH_PROFILE: {
                updateFragment(ProfileFragment.newInstance(loginType == IntentExtra.AUTH_PROFILE));
                titleView.setText(loginType == IntentExtra.AUTH_PROFILE ? R.string.profile_edit : R.string.profile_add);
                break;
            }
            //导航到设置昵称界面
            case IntentExtra.AUTH_NICKNAME: {
                updateFragment(new NicknameFragment());
                break;
            }
        }
    }

    /**
     * Each replace uses the same tag, so only one auth fragment sits in the container. The
     * transaction is not added to the back stack, which leaves back handling to onBackEvent.
     */
    public void updateFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment, "fragment:auth");
        transaction.commit();
    }

}
