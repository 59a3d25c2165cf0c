/*
 * Callbacks that a list fires when it is refreshed and when it loads more items.
 */
package com.calnotix.callkit.analytics;

public interface ListEventListener {
    void onRefresh();

    void onLoadMore();

}
