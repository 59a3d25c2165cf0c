/*
 * Three public coin counters; total is stored, not computed from the other two.
 */
package com.calnotix.callkit.bean;

/**
 * What a user has earned from calls and gifts received, in coins.
 */
public class EarnedInfo {
    public long total;
    public long call;
    public long gift;
}
