/*
 * Carries call signalling as command messages over RongIMClient private conversations and turns
 * incoming ones into callbacks. Outgoing commands go through sendSignal or sendSignalOnChannel,
 * which address the peer from the inherited invitation, or straight through sendSignalMessage when
 * a channel and user are given. Incoming commands enter handleSignal, which reports to
 * listener.onSessionReady or to invitation.callback, the latter only when the message's channel
 * equals the invitation's. startInvite arms a 30-second timer on the main thread that reports
 * failure unless cancelTimeout disposes it first, which happens when the callee's INVITE_RECEIVE
 * or INVITE_RESPOND arrives or the call is revoked or left.
 */
package com.calnotix.callkit.call.signal;

import android.text.TextUtils;
import android.util.Log;

import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.util.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.concurrent.TimeUnit;

/**
 * 管理呼叫过程中的用户交互，发送和处理呼叫过程中使用的信令。
 * 1. 主叫端发起呼叫
 * 2. 被叫端收到呼叫，同时应答
 * 3. 被叫端结束呼叫，或者拒绝
 * 4. 主叫端结束呼叫
 */
public class InviteController extends BaseCallSession{
    /**
     * Pending no-answer timer from startInvite; null when none is armed.
     */
    protected Disposable timeout;
    public InviteController(CallSignalListener listener) {
        super(listener);
    }
    @Override
    public void respondInvite() {
        sendSignal(Signal.INVITE_RESPOND);
    }
    /**
     * 发送指定的信号，信号内容是空的
     * @param code 信号
     */
    protected void sendSignal(Signal code){
        sendSignalOnChannel(code, "");
    }

    /**
     * 在指定的频道通道中发送信号命名
     * @param code 信号名称
     * @param details 自定义的信号消息
     */
    protected void sendSignalOnChannel(Signal code, String details){
        // Without an invitation there is no peer to address, so the signal is dropped silently;
        // respondInvite, acceptInvite and sendInstantMessage rely on one being set.
        if (invitation != null){
            sendSignalMessage(code, invitation.channel, invitation.account, details);
        }
    }
    /**
     * 消息发送
     * @param code 指令
     * @param channel 频道号
     * @param account 收消息用户UserId
     * @param details 指令消息内容
     */
    protected void sendSignalMessage(Signal code, String channel, String account, String details){
        if (Logger.isLoggable(Log.DEBUG)){
            Logger.debug(getClass(), "sendMessage code=" + code + "; channel=" + channel + "; account=" + account
                    + "; details=" + details);
        }

        // The sender's own user_id goes into the command, so the receiver reads it as
        // commandMessage.account and can reply to it, as the CHANNEL_INVITE branch does.
        CommandMessage commandMessage = new CommandMessage(code.name(),channel, UserInfo.MINE.user_id, details);
        final Message message = Message.obtain(account, Conversation.ConversationType.PRIVATE, commandMessage);
        RongIMClient.getInstance().sendMessage(message, "",null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {}
            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
                if (Logger.isLoggable(Log.DEBUG)){
                    Logger.debug(InviteController.class, "send command msg success: " +code);
                }

            }
            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                // Send errors are only logged, and only when debug logging is on; callers get no
                // notice of a failed send.
                if (Logger.isLoggable(Log.DEBUG)){
                    Logger.error(InviteController.class, "send command msg error! msg code: " +code + " error code: " + errorCode.getMessage() +" "+ errorCode.getValue());
                }
            }
        });
    }

    public void handleSignal(CommandMessage commandMessage) {
        if (Logger.isLoggable(Log.DEBUG)){
            Logger.debug(getClass(), "onMessage code=" + commandMessage.code + "; details=" + commandMessage.details);
        }
        try {
            // valueOf throws for a code with no matching constant; the catch below prints it and
            // the message is otherwise ignored.
            Signal code = Signal.valueOf(commandMessage.code);
            // CHANNEL_JOINE, MESSAGE_SUCCESS and MESSAGE_FAILED have no case and are ignored here.
            switch (code){
                // receive、resposne、accept、refuse、revoke、leave
                // 被叫端接收了呼叫
                case INVITE_RECEIVE: cancelTimeout(); break;
                case INVITE_RESPOND:
                    // 被叫端响应完呼叫
                    cancelTimeout();
                    // Each branch that touches invitation.callback first checks the channel, so
                    // late signals from an earlier call do not reach the current one.
                    if (invitation != null && invitation.channel.equals(commandMessage.channel)){
                        // Passes null details, unlike CHANNEL_INVITE, which forwards the caller's
                        // custom data.
                        listener.onSessionReady(this, commandMessage.channel, commandMessage.account, null);
                    }
                    break;
                case INVITE_ACCEPT:
                    if (invitation != null && invitation.channel.equals(commandMessage.channel)){
                        // 被叫端接受呼叫
                        invitation.callback.onAccepted();
                    }
                    break;
                case INVITE_REFUSE:
                    // 被叫端拒绝呼叫
                    if (invitation != null && invitation.channel.equals(commandMessage.channel)){
                        if (!TextUtils.isEmpty(commandMessage.details)){
                            invitation.callback.showMessage(commandMessage.details);
                        }
                        if (invitation != null){
                            invitation.callback.onRefused();
                            clearInvitation();
                        }
                    }
                    break;
                case INVITE_FAILED:
                    // 呼叫失败
                    if (invitation != null && invitation.channel.equals(commandMessage.channel)){
                        invitation.callback.onFailed();
                        clearInvitation();
                    }
                    break;
                case INVITE_REVOKE:
                    // 主叫端拒绝或者挂断呼叫
                    if (invitation != null && invitation.channel.equals(commandMessage.channel)){
                        invitation.callback.onEnded();
                        clearInvitation();
                    }
                    break;
                case CHANNEL_INVITE:
                    // 被叫端收到邀请
                    // 唯一需要回复消息的地方，主叫端发出邀请，被叫端回复响应消息
                    sendSignalMessage(Signal.INVITE_RECEIVE, commandMessage.channel, commandMessage.account, "");
                    // details carries the data the caller gave to startInvite.
                    listener.onSessionReady(this, commandMessage.channel, commandMessage.account, commandMessage.details);
                    break;
                case CHANNEL_LEAVE:
                    // 通话中，对方结束通话
                    if (invitation != null && invitation.channel.equals(commandMessage.channel)){
                        invitation.callback.onEnded();
                        clearInvitation();
                    }
                    break;
                case MESSAGE_INSTANT:
                    if (invitation != null && invitation.channel.equals(commandMessage.channel)){
                        invitation.callback.showMessage(commandMessage.details);
                    }
                    break;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // 主叫
    // 发信号 CHANNEL_INVITE
    @Override
    public void startInvite(String data) {
        // 发起呼叫
        sendSignalOnChannel(Signal.CHANNEL_INVITE, data);
        // 收不到被叫端回的消息，呼叫倒计时结束，呼叫失败
        timeout = Observable.timer(30, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    // Runs on the main thread after 30 seconds unless cancelTimeout disposed the
                    // subscription first.
                    @Override
                    public void accept(@NonNull Long aLong) throws Exception {
                        // 呼叫倒计时到了，通知界面呼叫失败
                        if (invitation != null){
                            // The timer only reports failure; the invitation is left as it is.
                            invitation.callback.onFailed();
                        }
                    }
                });
    }
    @Override
    public void refuseWithReason(String channel, String user_id, String reason){
        // Uses the given channel and user, so a refusal with reason can be sent without a current
        // invitation, and it does not call clearInvitation.
        sendSignalMessage(Signal.INVITE_REFUSE, channel, user_id, reason);
    }
    @Override
    public void refuseInvite() {
        // 拒绝呼叫
        sendSignal(Signal.INVITE_REFUSE);
        // Must follow sendSignal, which reads the invitation to address the peer.
        clearInvitation();
    }

    @Override
    public void sendInstantMessage(String message){
        sendSignalOnChannel(Signal.MESSAGE_INSTANT, message);
    }
    /**
     * 主叫端取消呼叫
     */
    @Override
    public void revokeInvite(){
        sendSignal(Signal.INVITE_REVOKE);
        // Cleared after sending for the same reason; the timer is disposed so it cannot report
        // failure for a call the caller ended.
        clearInvitation();
        cancelTimeout();
    }
    /**
     *  被叫端挂断电话
     */
    @Override
    public void leaveChannel(){
        sendSignal(Signal.CHANNEL_LEAVE);
        clearInvitation();
        cancelTimeout();
    }
    /**
     * 接收方接受呼叫
     */
    @Override
    public void acceptInvite(){
        // Leaves the invitation set, so later CHANNEL_LEAVE and MESSAGE_INSTANT signals still
        // match its channel.
        sendSignal(Signal.INVITE_ACCEPT);
    }
    protected void cancelTimeout(){
        if (null != timeout){
            // Called on several paths, so the null check makes repeated calls harmless.
            timeout.dispose();
            timeout = null;
        }
    }

    /**
     * Constants travel as name() and are matched with valueOf in handleSignal, so both ends need
     * the same names.
     */
    public enum Signal {
        /**
         * 接收到通道信息，并做出响应
         */
        INVITE_RECEIVE,
        /**
         * 接收到通道信息，准备接受或者拒绝呼叫
         */
        INVITE_RESPOND,
        /**
         * 接受呼叫
         */
        INVITE_ACCEPT,
        /**
         * 拒绝呼叫
         */
        INVITE_REFUSE,
        /**
         * 呼叫失败
         */
        INVITE_FAILED,
        /**
         * 取消呼叫
         */
        INVITE_REVOKE,
        /**
         * 频道邀请，开始呼叫
         */
        CHANNEL_INVITE,
        /**
         * 接受频道邀请，准备通话
         */
        CHANNEL_JOINE,
        /**
         * 挂断电话，离开频道
         */
        CHANNEL_LEAVE,
        /**
         * 实时言论
         */
        MESSAGE_INSTANT,
        /**
         * 消息发送成功
         */
        MESSAGE_SUCCESS,
        /**
         * 消息发送失败
         */
        MESSAGE_FAILED
    }
}
