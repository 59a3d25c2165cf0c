/*
 * Drives an on-screen numeric keypad inside a given layout for entering an amount and a remark.
 * The constructor looks up the views by id, sets up the chat entry for non-guest users, and walks
 * the input layout to attach one click listener to every key. Each key's tag is parsed as a key
 * code, and handleKey edits the amount string and refreshes the display. On confirm it passes the
 * parsed amount and trimmed remark to the listener, then hides the root view.
 */
package com.calnotix.accounting.widgets;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.app.MyApplication;
import com.calnotix.callkit.bean.user.UserInfo;

/**
 * 自定义数字键盘
 */
public class KeyboardView {

    public interface OnConfirmListener {
        /**
         * 点确定按钮时回调金额和备注
         */
        void onConfirm(float result, String remark);
    }

    /**
     * The whole keypad panel; show and dismiss only toggle its visibility, so the amount and
     * remark survive between showings.
     */
    private ViewGroup root;
    private final EditText remarkView;
    private final TextView resultView;
    private final HorizontalScrollView resultScroll;
    private final ViewGroup inputLayout;
    private final View chatView;
    /**
     * Typed amount kept as text so a trailing dot such as "12." can be shown; it always holds at
     * least "0".
     */
    private String amount = "0";

    private final OnConfirmListener confirmListener;

    public KeyboardView(View view, OnConfirmListener listener) {
        this.root = (ViewGroup) view;
        this.confirmListener = listener;

        //备注
        remarkView = view.findViewById(R.id.remark);

        //计算结果，显示已输入的金额
        resultView = view.findViewById(R.id.result);

        inputLayout = view.findViewById(R.id.input);
        chatView = view.findViewById(R.id.chat);
        // The result view must sit directly inside a HorizontalScrollView, because its parent is
        // cast to one here.
        resultScroll = (HorizontalScrollView) resultView.getParent();

        if (UserInfo.MINE.isGuest()) {
            //游客不显示聊天入口
            chatView.setVisibility(View.GONE);
        }else {
            chatView.setVisibility(View.VISIBLE);
            chatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.chat-portal.example"));
                    // The activity is started from the application context, not an Activity, which
                    // Android allows only with FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.sContext.startActivity(intent);
                }
            });
        }


        // keyClickListener is a field initializer, so it already exists when this constructor body
        // binds it.
        bindKeyListeners(inputLayout);
    }

    private void updateDisplay() {
        resultView.setText(String.format("¥：%s", amount));
        // Scrolling to the text width keeps the newest digits visible at the right end of a long
        // amount.
        resultScroll.scrollTo(resultView.getWidth(), 0);
    }

    /**
     * 按键码：-1 确定，-2 删除，-3 小数点，其余为数字
     */
    private void handleKey(int keyCode) {
        // Parsed before the edit, so confirm reports the amount as it was shown, and the digit
        // branch can tell whether the amount is zero.
        Float value = Float.valueOf(amount);
        if (keyCode == -1) {
            confirmListener.onConfirm(value, remarkView.getText().toString().trim());
            dismiss();
        } else if (keyCode == -2) {
            // Deleting from "12" gives "1", then "0" once the string empties, so the amount never
            // becomes blank.
            if (amount.length() > 0) {
                amount = amount.substring(0, amount.length() - 1);
            }
            if (TextUtils.isEmpty(amount)) {
                amount = "0";
            }
            updateDisplay();
        } else if (keyCode == -3) {
            if (!amount.contains(".")) {
                amount += "."; //小数点只能输入一次
            }
            updateDisplay();
        } else {
            // A lone "0" is replaced: "0" then key 5 gives "5". Otherwise the key code's decimal
            // text is appended, so "12" then 3 gives "123" and "0." then 5 gives "0.5".
            if (amount.length() == 1 && value == 0) {
                amount = String.valueOf(keyCode);
                updateDisplay();
            } else {
                amount += keyCode;
                updateDisplay();
            }
        }
    }

    /**
     * 隐藏键盘
     */
    public void dismiss() {
        root.setVisibility(View.GONE);
    }

    public void setRemark(String remark) {
        remarkView.setText(remark);
    }

    /**
     * The string is stored as given; the next key press parses it with Float.valueOf, so it must
     * be numeric text.
     */
    public void setResult(String result) {
        this.amount = result;
        resultView.setText("¥：" + amount);
        resultScroll.scrollTo(resultView.getWidth(), 0);
    }

    public void show() {
        root.setVisibility(View.VISIBLE);
    }

    /**
     * 给视图中的按键绑定事件，所有的按键都是ViewGroup的后代，需要递归查找
     */
    private void bindKeyListeners(ViewGroup container) {
        // Depth-first walk: nested groups are searched and only leaf text or image views become
        // keys. Every one of them needs an integer string tag.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            if (child instanceof ViewGroup) {
                bindKeyListeners((ViewGroup) child);
            } else if (child instanceof TextView || child instanceof ImageView) {
                //只有TextView和ImageView才能绑定键盘事件
                child.setOnClickListener(keyClickListener);
            }
        }
    }

    /**
     * 键盘按键监听
     */
    private final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the key code as text: "-1" confirm, "-2" delete, "-3" dot, otherwise
            // the digit to append.
            Integer keyCode = Integer.valueOf((String) v.getTag());
            handleKey(keyCode);
        }
    };
}
