/*
 * Callbacks through which call signalling reports messages and outcomes to the screen.
 */
package com.calnotix.callkit.call.signal;

public interface CallView {
    void showMessage(String message);
    void onAccepted();
    void onRefused();
    void onEnded();
    void onFailed();
}
