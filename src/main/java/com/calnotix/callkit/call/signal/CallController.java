package com.calnotix.callkit.call.signal;

/**
 * Every method sends one signal to the peer. In InviteController, only refuseWithReason names its
 * channel and recipient itself; the others address the currently bound call.
 */
public interface CallController {
    void bindView(CallView callView, String userName, String channel);

    /**
     * 开始呼叫
     *
     * @param data 传递给对方的自定义呼叫数据
     */
    void startInvite(String data);

    /**
     * 发送指令，被叫端已经接收到呼叫并响应
     */
    void respondInvite();

    /**
     * 发送指令，被叫端接受呼叫
     */
    void acceptInvite();

    /**
     * 发送指令，被叫端拒绝呼叫
     */
    void refuseInvite();

    /**
     * 发送指令，被叫端拒绝呼叫
     * 通过在对话频道发送信号指令，同时发送拒绝理由，方便用户交互。
     *
     * @param channel 频道id
     * @param user_id 对方用户id，用于主动发送私信
     * @param reason  拒绝理由
     */
    void refuseWithReason(String channel, String user_id, String reason);

    /**
     * 发送指令，主叫端挂断电话 （取消拨打）
     */
    void revokeInvite();

    /**
     * 发送指令，被叫端挂断电话
     */
    void leaveChannel();

    /**
     * 发送信号指令，同时伴随一条消息。被叫端通过界面显示消息提示用户。
     *
     * @param message 消息详情
     */
    void sendInstantMessage(String message);
}
