/*
 * An immutable event pairing a UserInfo with a changed flag; the final fields fix which object
 * receivers get.
 */
package com.calnotix.callkit.bean.event;

import com.calnotix.callkit.bean.user.UserInfo;

/**
 * Posted when the signed-in user changed.
 */
public class UserInfoEvent {
    public final UserInfo userInfo;
    public final boolean changed;

    public UserInfoEvent(UserInfo userInfo, boolean changed) {
        this.userInfo = userInfo;
        this.changed = changed;
    }
}
