/*
 * Base activity that adds slide transitions when starting or finishing activities, applies the day
 * theme, and tracks pages through EventLogger. isResumed is true between onResume and onPause, for
 * subclasses to check.
 */
package com.calnotix.callkit.base;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.callkit.swipeback.SwipeBackActivity;
import com.calnotix.callkit.theme.ThemeColors;

public class BaseActivity extends SwipeBackActivity {

    protected boolean isResumed;
    protected boolean animateOnFinish = true;
    protected boolean skipPageTracking = false;

    protected void setToolbarTitle(String title) {
        TextView titleTV = findViewById(R.id.toolbar_tv_title);
        if (titleTV != null) {
            titleTV.setText(title);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Subclasses set animateOnFinish to false to finish with the default transition instead.
        if (animateOnFinish) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(ThemeColors.themeDayId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        // Page start and end use the runtime subclass's simple name, so each screen is tracked
        // under its own name unless skipPageTracking is set. EventLogger.onPause and onResume run
        // either way.
        if (!skipPageTracking) {
            EventLogger.onPageEnd(BaseActivity.this.getClass().getSimpleName());
        }
        EventLogger.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (!skipPageTracking) {
            EventLogger.onPageStart(BaseActivity.this.getClass().getSimpleName());
        }
        EventLogger.onResume(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Applied right after starting, so these animations replace the default transition for
        // this launch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

}
