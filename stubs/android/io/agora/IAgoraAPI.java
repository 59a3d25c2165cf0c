/* Stand-in for Agora signalling 1.x's IAgoraAPI (not served for this build): its callback interface. */
package io.agora;

public interface IAgoraAPI {

    interface ICallBack {
        void onChannelAttrUpdated(String channel, String name, String value, String type);
        void onChannelJoinFailed(String channel, int ecode);
        void onChannelJoined(String channel);
        void onChannelLeaved(String channel, int ecode);
        void onChannelQueryUserNumResult(String channel, int ecode, int num);
        void onChannelUserJoined(String account, int uid);
        void onChannelUserLeaved(String account, int uid);
        void onChannelUserList(String[] accounts, int[] uids);
        void onError(String name, int ecode, String desc);
        void onInviteAcceptedByPeer(String channel, String account, int uid);
        void onInviteEndByMyself(String channel, String account, int uid);
        void onInviteEndByPeer(String channel, String account, int uid);
        void onInviteFailed(String channel, String account, int uid, int ecode);
        void onInviteMsg(String channel, String account, int uid, String msgType, String msgData, String extra);
        void onInviteReceived(String channel, String account, int uid, String extra);
        void onInviteReceivedByPeer(String channel, String account, int uid);
        void onInviteRefusedByPeer(String channel, String account, int uid);
        void onInvokeRet(String callId, int ecode, String name, String reply);
        void onLog(String txt);
        void onLoginFailed(int ecode);
        void onLoginSuccess(int uid, int fd);
        void onLogout(int ecode);
        void onMessageAppReceived(String msg);
        void onMessageChannelReceive(String channel, String account, int uid, String msg);
        void onMessageInstantReceive(String account, int uid, String msg);
        void onMessageSendError(String msgId, int ecode);
        void onMessageSendSuccess(String msgId);
        void onMsg(String from, String type, String msg);
        void onQueryUserStatusResult(String account, String status);
        void onReconnected(int fd);
        void onReconnecting(int retry);
        void onUserAttrAllResult(String account, String value);
        void onUserAttrResult(String account, String name, String value);
    }
}
