/*
 * Holds one evaluation as the server's JSON sends it; DataService.getEvaluations returns pages of
 * these.
 */
package com.calnotix.callkit.bean;

import com.calnotix.callkit.bean.user.UserInfo;

/**
 * One evaluation a user received after a call; target_time is the paging cursor.
 */
public class LiveEvaluateInfo {
    public String content;
    public UserInfo user_info;
    public long create_time;
    public String star_level;
    public long target_time;
}
