/*
 * Callback for clicks on list rows, given the view, position, view id and bound item.
 */
package com.calnotix.callkit.adapter;

import android.view.View;

public interface OnChildClickListener {
    void onChildClick(View view, int position, int viewId, Object data);
}
