/*
 * Base for call screens that holds a CallControl set from outside and lets subclasses report
 * button presses as ViewEvent values to the host activity.
 */
package com.calnotix.callkit.call.ui;

import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.call.CallControl;

/**
 * Base of the call screens. View events reach getActivity() only when it implements
 * ViewEventListener.
 */
public abstract class CallBaseFragment extends BaseFragment {
    /**
     * Stays null until setController is called.
     */
    protected CallControl controller;
    public enum ViewEvent {
        CALL_HANGUP,
        CALL_ACCEPT,
        VIDEO_SWITCH,
        VIDEO_START,
        MUTE_LOCAL,
        MUTE_REMOTE,
        FULL_SCREEN,
        CALL_RANDOM,
        CALL_CHOICE
    }
    public interface ViewEventListener {
        void onViewEvent(ViewEvent event, Object arg);
    }
    /**
     * Not a Fragment callback; the default does nothing, and subclasses override it.
     */
    public void onBackPressed() {}
    protected void dispatchViewEvent(ViewEvent event, Object arg){
        if (getActivity() instanceof ViewEventListener){
            ((ViewEventListener)getActivity()).onViewEvent(event, arg);
        }
    }
    public void setController(CallControl controller) {
        this.controller = controller;
    }
}
