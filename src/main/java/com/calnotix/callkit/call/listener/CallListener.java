/*
 * Implemented by code following the call's media channel and registered with
 * CallEngine.addListener; uid parameters are the engine's user ids.
 */
package com.calnotix.callkit.call.listener;

/**
 * Media events of the call's channel, delivered on the main thread.
 */
public interface CallListener {
    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserOffline(int uid, int reason);

    /**
     * Other engine events; for an error, data holds the error code and its message.
     */
    void onExtraCallback(int type, Object... data);
}
