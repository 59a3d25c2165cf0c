/* Stand-in for RongCloud IMLib 2.x's Message (not served for this build): a content in a private conversation. */
package io.rong.imlib.model;

public class Message {
    private String targetId;
    private MessageContent content;
    private String senderUserId;

    /** targetId is the other party of the conversation: the receiver when sending, the sender when received. */
    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        // The type argument is dropped and nothing returns it, unlike RongCloud's Message, which
        // keeps its conversation type.
        Message message = new Message();
        message.targetId = targetId;
        message.content = content;
        return message;
    }

    public String getTargetId() {
        return targetId;
    }

    public MessageContent getContent() {
        return content;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }
}
