/*
 * Shows the splash layout until AppStartup has finished init, then opens MainActivity and finishes
 * itself. This happens either at once or through the InitListener callback.
 */
package com.calnotix.accounting.main;

import android.content.Intent;
import android.os.Bundle;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;

public class SplashActivity extends BaseActivity implements AppStartup.InitListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (AppStartup.initialized) {
            gotoMain();
        } else {
            // AppStartup holds this listener weakly, so waiting here doesn't keep the activity
            // alive.
            AppStartup.addInitListener(this);
        }
    }

    @Override
    public void onInitFinished() {
        gotoMain();
    }

    public void gotoMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack.
        finish();
    }
}
