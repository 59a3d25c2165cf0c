/*
 * One report cause: key, display label, and its checked flag.
 */
package com.calnotix.callkit.bean;

public class ReportReason {
    public boolean isChecked;
    public String key;
    public String label;
}
