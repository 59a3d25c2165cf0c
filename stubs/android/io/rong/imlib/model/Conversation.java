/* Stand-in for RongCloud IMLib 2.x's Conversation (not served for this build): its type enum. */
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        /**
         * Only PRIVATE, while RongCloud's ConversationType also has GROUP and other types.
         */
        PRIVATE
    }
}
