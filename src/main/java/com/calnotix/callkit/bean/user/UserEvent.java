/*
 * An event name plus free-form parameters, one per queued entry.
 */
package com.calnotix.callkit.bean.user;

import java.util.Map;

/**
 * One logged event as it is queued for upload.
 */
public class UserEvent {
    public String event;
    public Map<String, Object> param;
}
