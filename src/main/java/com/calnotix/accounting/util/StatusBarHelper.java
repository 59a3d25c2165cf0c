/*
 * Reaches two window-layout fields by reflection and flips one bit, doing nothing when they are
 * absent.
 */
package com.calnotix.accounting.util;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Flyme 4+ status bar icon color.
 */
public class StatusBarHelper {

    /**
     * Sets or clears Flyme's dark status-bar icon flag. On other ROMs the fields do not exist and
     * nothing changes.
     */
    public static void setDarkMode(Activity activity, boolean dark) {
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // A missing field throws NoSuchFieldException, which the catch below swallows.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // A static field, so it is read with no instance.
            int bit = darkFlag.getInt(null);
            int flags = meizuFlags.getInt(lp);
            // Sets the bit when dark and clears it otherwise, leaving the other bits as they were.
            meizuFlags.setInt(lp, dark ? flags | bit : flags & ~bit);
            // Changing the attributes object alone does not apply it; setAttributes pushes it back
            // to the window.
            activity.getWindow().setAttributes(lp);
        } catch (Exception ignored) {
        }
    }
}
