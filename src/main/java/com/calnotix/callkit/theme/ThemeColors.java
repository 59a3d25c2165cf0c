/*
 * Gathers the theme resource, colours and drawables that the kit's screens read as static fields.
 * The fields are public and not final, so another theme can be set by assigning them. Screens see
 * the new values only when they read the fields again.
 */
package com.calnotix.callkit.theme;

import com.calnotix.callkit.R;

/**
 * The kit's theme: the activity theme, the colours and the state drawables its lists use. An
 * instance posted on the EventBus tells the screens that the theme changed.
 */
public class ThemeColors {
    public static int themeDayId = R.style.AppTheme;

    public static int colorGray = 0xff999999;
    public static int colorLightGray = 0xffeeeeee;
    public static int colorGreen = 0xff3cc48d;
    public static int colorGreenDark = 0xff2a9d6f;

    public static int accountLabel = R.drawable.callkit_account;
    public static int emptyLabel = R.drawable.callkit_empty;
    public static int errorLabel = R.drawable.callkit_error;
    public static int offlineLabel = R.drawable.callkit_offline;
    public static int busyLabel = R.drawable.callkit_busy;
    public static int callMeLabel = R.drawable.callkit_call_me;
}
