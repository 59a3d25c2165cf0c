package com.calnotix.callkit.bean.event;

/**
 * Posted when the account was signed in elsewhere or blocked, after the local logout.
 */
public class KickOffEvent {
}
