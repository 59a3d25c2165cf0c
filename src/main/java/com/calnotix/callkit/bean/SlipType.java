/*
 * Sent by name as the slip query of paged requests.
 */
package com.calnotix.callkit.bean;

/**
 * Paging direction: DOWN refreshes from the newest, UP loads the page after the cursor.
 */
public enum SlipType {
    UP, DOWN
}
