/*
 * Callback reporting that the item at a position opened or closed.
 */
package com.calnotix.accounting.widgets;

import android.view.View;

public interface SwipeListener {
    void onOpen(View view, int position);

    void onClose(View view, int position);
}
