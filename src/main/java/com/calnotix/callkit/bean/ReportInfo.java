/*
 * Body of DataService.report: both user ids, source screen, chosen causes and remark.
 */
package com.calnotix.callkit.bean;

import java.util.List;

public class ReportInfo {
    public String user_id;
    public String cause_user_id;
    public String source;
    public List<String> cause;
    public String remark;

    public enum Source {
        PERSONHOME
    }
}
