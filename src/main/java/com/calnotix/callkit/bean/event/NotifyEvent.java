/*
 * An event carrying only an int type for its receivers.
 */
package com.calnotix.callkit.bean.event;

public class NotifyEvent {
    public final int type;

    public NotifyEvent(int type) {
        this.type = type;
    }
}
