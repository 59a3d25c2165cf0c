/*
 * Wraps a PopupWindow that the constructor builds once from a layout with share and report items.
 * show anchors it under the activity's menu button, and dismiss closes it. Item taps go only to
 * the listener passed in, so the menu stays open after a tap unless the listener calls dismiss.
 */
package com.calnotix.callkit.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.calnotix.callkit.R;

/**
 * 个人主页右上角的弹出菜单（分享、举报），显示在菜单按钮 header_tv_menu 下方。
 */
public class MenuPopup {
    private final Activity activity;
    private final PopupWindow popup;

    /**
     * Taps on the items (ids share and report) go to the listener, which dismisses the menu.
     */
    public MenuPopup(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        View content = activity.getLayoutInflater().inflate(R.layout.callkit_menu_popup, null);
        content.findViewById(R.id.share).setOnClickListener(listener);
        content.findViewById(R.id.report).setOnClickListener(listener);
        // The final true makes the window focusable, so it receives key events such as Back while
        // it is open.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside or Back close the menu.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
    }

    public void show() {
        View anchor = activity.findViewById(R.id.header_tv_menu);
        // Does nothing if the activity has no menu button or the menu is already open.
        if (anchor != null && !popup.isShowing()) {
            popup.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        popup.dismiss();
    }
}
