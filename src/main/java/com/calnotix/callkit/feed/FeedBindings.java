/*
 * Static helpers that the feed adapters share to set role, gender and live-status indicators on
 * views, so every list shows these markers the same way. Each method only sets visibility, text,
 * colour or image on the views it is given, and keeps no state between calls.
 */
package com.calnotix.callkit.feed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.theme.ThemeColors;

public class FeedBindings {
    public static void bindRoleLabel(Context context, View vipView, TextView roleView, int roleId) {
        // The VIP badge shows only for positive role ids other than 99 and 100, and the role label
        // shows only for 99 and 100, so the two are never visible together.
        vipView.setVisibility(roleId <= 0 || roleId == 99 || roleId == 100 ? View.GONE : View.VISIBLE);
        if (roleId == 99) {
            roleView.setVisibility(View.VISIBLE);
            roleView.setText(context.getString(R.string.callkit_role_chagang));
        } else if (roleId == 100) {
            roleView.setVisibility(View.VISIBLE);
            roleView.setText(context.getString(R.string.callkit_role_admin));
        } else {
            roleView.setVisibility(View.GONE);
        }
    }

    /**
     * Only 1 and 2 map to an icon; 0 and every other value hide the view with GONE, so it takes no
     * space.
     */
    public static void bindGenderIcon(ImageView imageView, int gender) {
        if (gender == 1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.callkit_male);
        } else if (gender == 2) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.callkit_female);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Only gender 1 gets the first colour; 2, 0 and every other value share the second one.
     */
    public static void bindGenderColor(TextView textView, int gender) {
        if (gender == 1) textView.setTextColor(0xff4990e2);
        else textView.setTextColor(0xfff64949);
    }

    /**
     * A nested live object takes precedence over the user's own live_status, and it is the only
     * source of the busy state. With live present, 2 is offline, 1 is busy and anything else is
     * call-me. Without it, 2 is offline and anything else, 1 included, is call-me.
     */
    public static void bindLiveStatus(UserInfo user, ImageView view) {
        if (user.live != null) {
            view.setImageResource(user.live.live_status == 2 ?
                    ThemeColors.offlineLabel :
                    user.live.live_status == 1 ?
                            ThemeColors.busyLabel :
                            ThemeColors.callMeLabel);
        } else {
            view.setImageResource(user.live_status == 2 ?
                    ThemeColors.offlineLabel :
                    ThemeColors.callMeLabel);
        }
    }
}
