/*
 * Builds a confirm dialog from a fixed layout, wires both buttons and shows it in one call.
 */
package com.calnotix.accounting.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calnotix.accounting.R;

/**
 * A title, a message and 取消/确定 buttons.
 */
public class ConfirmDialogUtil {

    /**
     * 确定 runs onConfirm, then dismisses; 取消 only dismisses. The dialog is already shown.
     */
    public static Dialog show(Context context, String title, String msg, final View.OnClickListener onConfirm) {
        // Uses the app's Theme_Dialog style with the dialog_confirm layout.
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.setContentView(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.content)).setText(msg);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no onConfirm, 确定 behaves like 取消.
                if (onConfirm != null) {
                    // Receives the confirm button as its view, and runs while the dialog is still
                    // showing.
                    onConfirm.onClick(v);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        // Returned already showing, so the caller can dismiss it early.
        return dialog;
    }
}
