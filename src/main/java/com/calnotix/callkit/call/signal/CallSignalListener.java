/*
 * Receives session-ready and session-ended events from a call session.
 */
package com.calnotix.callkit.call.signal;

public interface CallSignalListener {
    void onSessionReady(CallController session, String channel, String peerId, String ext);
    void onSessionEnded(CallController session);
}
