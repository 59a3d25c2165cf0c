/*
 * Implemented by host activities to receive typed events with data from their pages.
 */
package com.calnotix.callkit.base;

public interface OnViewEventListener {

    void onViewEvent(int eventType, Object data);
}
