/*
 * A plain message object: type selects how message is read, and channel ties it to one call.
 */
package com.calnotix.callkit.call.bean;

/**
 * A message between the two sides of a call: type 1 carries a CallAction name, type 2 a gift.
 */
public class ChatInfo {
    public int type;
    public String channel;
    public String message;

    public ChatInfo(int type, String channel, String message) {
        this.type = type;
        this.channel = channel;
        this.message = message;
    }
}
