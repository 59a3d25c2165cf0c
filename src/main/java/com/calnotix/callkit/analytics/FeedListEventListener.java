/*
 * Sends the feed list's refresh and load-more actions to EventLogger as fixed event names with no
 * parameters.
 */
package com.calnotix.callkit.analytics;

public class FeedListEventListener implements ListEventListener {

    @Override
    public void onRefresh() {
        EventLogger.logEvent("sdk_feed_ptr");
    }

    @Override
    public void onLoadMore() {
        EventLogger.logEvent("sdk_feed_more");
    }
}
