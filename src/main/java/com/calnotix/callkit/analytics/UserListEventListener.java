/*
 * Maps user list actions to fixed event names sent through EventLogger.logEvent with no
 * parameters: refresh, load more, picture clicks, and audio play and stop.
 */
package com.calnotix.callkit.analytics;

/**
 * 用户列表操作事件
 */
public class UserListEventListener implements ListEventListener {

    @Override
    public void onRefresh() {
        EventLogger.logEvent("sdk_user_ptrd");
    }

    @Override
    public void onLoadMore() {
        EventLogger.logEvent("sdk_user_more");
    }

    public void onClickPicture() {
        EventLogger.logEvent("sdk_click_picture");
    }

    public void onPlayAudio() {
        EventLogger.logEvent("sdk_play_audio");
    }

    public void onStopAudio() {
        EventLogger.logEvent("sdk_stop_audio");
    }
}
