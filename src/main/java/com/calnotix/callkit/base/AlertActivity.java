/*
 * Shows a non-cancelable dialog after a forced sign-out. On creation it posts a KickOffEvent and
 * logs out through SdkHelper, then picks the dialog text and button handling from the page_id
 * extra. Page id 5 shows the blacklist texts, using the description extra as the message. Any
 * other id, including the default 6 when the extra is missing, shows the kick-off texts. The
 * activity finishes whichever button is pressed.
 */
package com.calnotix.callkit.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.callkit.bean.event.KickOffEvent;
import com.calnotix.callkit.core.EventBus;

public class AlertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_alert);

        // The event is posted and the logout runs before the dialog shows, whatever the page id.
        EventBus.post(new KickOffEvent());

        SdkHelper.logout();

        String title, message, positiveText, negativeText;
        DialogInterface.OnClickListener clickListener;
        switch (getIntent().getIntExtra("page_id", 6)) {
            case 5:
                title = getString(R.string.callkit_title_blacklist);
                String des = getIntent().getStringExtra("description");
                // An absent or empty description falls back to the stored blacklist message.
                if (TextUtils.isEmpty(des)) {
                    des = getString(R.string.callkit_msg_blacklist);
                }
                message = des;
                positiveText = getString(android.R.string.ok);
                negativeText = getString(android.R.string.cancel);
                // Both buttons share this listener, so OK and Cancel behave the same way here.
                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onDialogDismissed();
                        finish();
                    }
                };
                break;
            default:
                title = getString(R.string.callkit_title_kick_off);
                message = getString(R.string.callkit_msg_kick_off);
                positiveText = getString(R.string.callkit_positive_kick_off);
                negativeText = getString(R.string.callkit_negative_kick_off);
                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Positive opens recharge, and negative only calls the empty hook. Either
                        // way, the activity then finishes.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            CallActions.dispatchRecharge(AlertActivity.this);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            onDialogDismissed();
                        }
                        finish();
                    }
                };
                break;
        }

        // Not cancelable, so only the two buttons can close the dialog and finish the activity.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, clickListener)
                .setNegativeButton(negativeText, clickListener)
                .show();

    }

    private void onDialogDismissed() {
    }

}
