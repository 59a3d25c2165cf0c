/*
 * Stand-in for RongCloud IMLib 2.x's MessageContent (not served for this build): a message body,
 * sent as its class's MessageTag value plus encode(); the receiver rebuilds it with the registered
 * class's public (byte[]) constructor.
 */
package io.rong.imlib.model;

import android.os.Parcelable;

/**
 * Unlike RongCloud's MessageContent, this stub declares only encode(), with no user-info getters
 * or setters.
 */
public abstract class MessageContent implements Parcelable {

    public abstract byte[] encode();
}
