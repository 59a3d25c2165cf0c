/*
 * Drives call signaling over the Agora signaling SDK. It logs in with a cached or fetched token,
 * sends invitations, accepts, refusals and text messages for the current Invitation, and turns SDK
 * callbacks into CallView calls and CallSignalListener session events. Outgoing calls act only
 * while bindView has set an invitation, and callbacks are matched to it by channel or account.
 * Login failures and logouts with listed codes retry loginWithToken, some of them after wiping the
 * stored token.
 */
package com.calnotix.callkit.call.signal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calnotix.callkit.R;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.LocationCache;
import com.calnotix.callkit.call.CallApi;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.util.Logger;

import io.agora.IAgoraAPI;
import io.agora.NativeAgoraAPI;

public class AgoraCallSignal extends BaseCallSession implements IAgoraAPI.ICallBack {

    /**
     * Holds the application context, so keeping it here does not keep an Activity alive.
     */
    protected final Context context;

    protected final NativeAgoraAPI api;

    /**
     * The channel message body that respondInvite sends and that onMessageChannelReceive
     * recognises as the peer's reply.
     */
    protected final String respondTag = "RESPOND";

    public AgoraCallSignal(Context context, CallSignalListener listener) {
        super(listener);
        this.context = context.getApplicationContext();
        this.api = new NativeAgoraAPI();
        // The callback is registered before start() runs, so events produced once the SDK starts
        // reach this object. start() runs on its own thread, so the constructor returns without
        // waiting for it.
        api.callbackSet(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                api.start();
            }
        }).start();
    }

    @Override
    public void acceptInvite() {
        // Accepts the stored invitation before joining its channel; onChannelUserJoined later
        // reports the session ready when the bound peer account appears.
        if (invitation != null) {
            api.channelInviteAccept(invitation.channel, invitation.account, 0);
            api.channelJoin(invitation.channel);
        }
    }

    @Override
    public void startInvite(String data) {
        if (invitation != null) {
            // Passes data as the invite's extra text, then joins the channel and waits there for
            // the peer.
            api.channelInviteUser2(invitation.channel, invitation.account, data);
            api.channelJoin(invitation.channel);
        }
    }

    @Override
    public void refuseWithReason(String channel, String account, String reason) {
        // Works without a bound invitation. The reason is sent first as an instant message, using
        // the current time in milliseconds as its message id, and then the invite is refused. Any
        // bound invitation is kept.
        api.messageInstantSend(account, 0, reason, String.valueOf(System.currentTimeMillis()));
        api.channelInviteRefuse(channel, account, 0);
    }

    @Override
    public void refuseInvite() {
        if (invitation != null) {
            // clearInvitation also tells the listener that the session ended.
            api.channelInviteRefuse(invitation.channel, invitation.account, 0);
            clearInvitation();
        }
    }

    @Override
    public void sendInstantMessage(String msg) {
        if (invitation != null) {
            api.messageInstantSend(invitation.account, 0, msg, String.valueOf(System.currentTimeMillis()));
        }
    }

    @Override
    public void revokeInvite() {
        if (invitation != null) {
            // Cancels the pending outgoing invite, then clears the invitation, which notifies the
            // listener.
            api.channelInviteEnd(invitation.channel, invitation.account, 0);
            clearInvitation();
        }
    }

    @Override
    public void leaveChannel() {
        if (invitation != null) {
            // The invitation is cleared at once, so a later onChannelLeaved for the same channel
            // finds no invitation and does nothing more.
            api.channelLeave(invitation.channel);
            clearInvitation();
        }
    }

    @Override
    public void respondInvite() {
        if (invitation != null) {
            // Sends respondTag on the channel; the other side's onMessageChannelReceive treats it
            // as a ready signal.
            api.messageChannelSend(invitation.channel, respondTag, invitation.account);
        }
    }

    public void login() {
        // A plain alias for loginWithToken.
        loginWithToken();
    }

    public void logout() {
        if (Logger.isLoggable(Log.DEBUG)) {
            // Only logs and asks the SDK to log out. If an onLogout callback follows with one of
            // the listed codes, it calls loginWithToken again.
            Logger.debug(getClass(), "logout userId=" + UserInfo.MINE.user_id);
        }
        api.logout();
    }

    public boolean isLoggedIn() {
        // The SDK reports online as the int 1; any other value counts as logged out.
        return api.isOnline() == 1;
    }

    /**
     * Token lookup order is LocationCache.signalToken, then AccountStore for the current user, then a
     * request to CallApi. A fetched token is stored in both caches before login2.
     */
    protected void loginWithToken() {
        String token = LocationCache.signalToken;
        if (TextUtils.isEmpty(token)) {
            token = AccountStore.getToken(context, UserInfo.MINE.user_id);
        }
        if (TextUtils.isEmpty(token)) {
            CallApi.getSignalToken(new ResponseObserver<RespInfo<String, Object>>() {
                @Override
                protected void onResult(RespInfo<String, Object> respInfo, ResultCode resultCode) {
                    // If the response, its data or its result is null, nothing happens and no
                    // retry is scheduled here.
                    if (respInfo != null && respInfo.data != null && respInfo.data.result != null) {
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.debug(CallManager.class, "login userId=" + UserInfo.MINE.user_id);
                        }
                        LocationCache.signalToken = respInfo.data.result;
                        AccountStore.saveToken(context, UserInfo.MINE.user_id, respInfo.data.result);
                        // login2 is called here even when the SDK is already online, unlike on the
                        // cached-token path below.
                        api.login2(context.getString(R.string.callkit_agora_key), UserInfo.MINE.user_id,
                                respInfo.data.result, 0, "", 10, 3);
                    }
                }
            });
        } else {
            // A token found in AccountStore is copied into LocationCache, so the next call skips
            // the store lookup.
            LocationCache.signalToken = token;
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.debug(CallManager.class, "login userId=" + UserInfo.MINE.user_id + "; token in cache");
            }
            // Skips login2 when the SDK is already online, so repeated login() calls with a cached
            // token do nothing more.
            if (!isLoggedIn()) {
                api.login2(context.getString(R.string.callkit_agora_key), UserInfo.MINE.user_id,
                        token, 0, "", 10, 3);
            }
        }
    }

    @Override public void onChannelAttrUpdated(String channel, String s1, String s2, String s3) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelAttrUpdated channel=" + channel);
        }
    }

    @Override public void onChannelJoinFailed(String channel, int ecode) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelJoinFailed channel=" + channel + "; ecode=" + ecode);
        }
        // A join failure on the bound channel ends the call view and clears the invitation, which
        // also notifies the listener.
        if (invitation != null && invitation.channel.equals(channel)) {
            invitation.callback.onEnded();
            clearInvitation();
        }
    }

    @Override public void onChannelJoined(String channel) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelJoined channel=" + channel);
        }
    }

    @Override public void onChannelLeaved(String channel, int ecode) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelLeaved channel=" + channel + "; ecode=" + ecode);
        }
        // Sets the field directly instead of calling clearInvitation, so the view gets no onEnded
        // here, but the listener still gets onSessionEnded.
        if (invitation != null && invitation.channel.equals(channel)) {
            invitation = null;
            listener.onSessionEnded(this);
        }
    }

    @Override public void onChannelQueryUserNumResult(String channel, int i, int i1) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelQueryUserNumResult channel=" + channel);
        }
    }

    @Override public void onChannelUserJoined(String account, int uid) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelUserJoined account=" + account + "; uid=" + uid);
        }
        // The peer is matched by account, not channel; its arrival reports the session ready with
        // a null extra.
        if (invitation != null && invitation.account.equals(account)) {
            listener.onSessionReady(this, invitation.channel, invitation.account, null);
        }
    }

    @Override public void onChannelUserLeaved(String account, int uid) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelUserLeaved account=" + account + "; uid=" + uid);
        }
        if (invitation != null && invitation.account.equals(account)) {
            // Same effect as clearInvitation, preceded by onEnded on the view.
            invitation.callback.onEnded();
            invitation = null;
            listener.onSessionEnded(this);
        }
    }

    @Override public void onChannelUserList(String[] accounts, int[] uids) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onChannelUserList accounts=" + accounts + "; uids=" + uids);
        }
    }

    /**
     * Errors are only logged; no invitation or login state changes.
     */
    @Override public void onError(String s, int i, String s1) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onError type=" + s + "; ecode=" + i + "; s1=" + s1);
        }
    }

    @Override public void onInviteAcceptedByPeer(String channel, String account, int uid) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteAcceptedByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        // Acceptance only informs the view; the invitation stays bound for the call.
        if (invitation != null && invitation.channel.equals(channel)) {
            invitation.callback.onAccepted();
        }
    }

    @Override public void onInviteEndByMyself(String channel, String account, int uid) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteEndByMyself channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        // Drops the invitation without calling onSessionEnded or any view callback.
        if (invitation != null && invitation.channel.equals(channel)) {
            invitation = null;
        }
    }

    @Override public void onInviteEndByPeer(String channel, String account, int uid) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteEndByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        if (invitation != null && invitation.channel.equals(channel)) {
            // Ending by the peer, failure and refusal each notify the view with their own callback
            // and then clear the invitation.
            invitation.callback.onEnded();
            clearInvitation();
        }
    }

    @Override public void onInviteFailed(String channel, String account, int uid, int ecode) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteFailed channel=" + channel + "; account=" + account + "; uid=" + uid
                    + "; ecode=" + ecode);
        }
        if (invitation != null && invitation.channel.equals(channel)) {
            // The view gets onFailed, which is distinct from onRefused and onEnded, before the
            // invitation is cleared.
            invitation.callback.onFailed();
            clearInvitation();
        }
    }

    @Override public void onInviteMsg(String s, String s1, int i, String s2, String s3, String s4) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteMsg s=" + s + "; s1=" + s1 + "; i=" + i
                    + "; s2=" + s2 + "; s3=" + s3 + "; s4=" + s4);
        }
    }

    @Override public void onInviteReceived(String channel, String account, int uid, String extra) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteReceived channel=" + channel + "; account=" + account + "; uid=" + uid
                    + "; extra=" + extra);
        }
        // Incoming invites go straight to the listener with the SDK's extra text, whether or not
        // an invitation is bound.
        listener.onSessionReady(this, channel, account, extra);
    }

    @Override public void onInviteReceivedByPeer(String channel, String account, int uid) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteReceivedByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
    }

    @Override public void onInviteRefusedByPeer(String channel, String account, int uid) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInviteRefusedByPeer channel=" + channel + "; account=" + account + "; uid=" + uid);
        }
        if (invitation != null && invitation.channel.equals(channel)) {
            invitation.callback.onRefused();
            clearInvitation();
        }
    }

    @Override public void onInvokeRet(String s, int i, String s1, String s2) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onInvokeRet s=" + s + "; s1=" + s1 + "; s2=" + s2);
        }
    }

    /**
     * SDK log lines are dropped.
     */
    @Override public void onLog(String s) {
    }

    @Override public void onLoginFailed(int ecode) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onLoginFailed ecode=" + ecode);
        }
        // Listed codes retry login with whatever token the lookup finds; codes not listed are only
        // logged. For example, ecode 201 logs in again with the cached token, 204 first wipes it
        // so a new one is fetched, and 203 is only logged.
        switch (ecode) {
            case 200:
            case 201:
            case 202:
            case 205:
            case 1000:
            case 1001:
            case 1002:
                loginWithToken();
                break;
            case 204:
            case 206:
                // drop the cached token so a fresh one is requested
                AccountStore.saveToken(context, UserInfo.MINE.user_id, null);
                LocationCache.signalToken = null;
                // Both caches are empty by now, so loginWithToken falls through to
                // CallApi.getSignalToken.
                loginWithToken();
                break;
        }
    }

    /**
     * Success is only logged; no state is set here, and isLoggedIn asks the SDK directly.
     */
    @Override public void onLoginSuccess(int uid, int fd) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onLoginSuccess uid=" + uid + "; fd=" + fd);
        }
    }

    @Override public void onLogout(int ecode) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onLogout ecode=" + ecode);
        }
        // Follows the same pattern as onLoginFailed with its own code list. For example, 100 logs
        // in again with the cached token, 105 wipes both caches and fetches a new token, and 103
        // is only logged.
        switch (ecode) {
            case 100:
            case 102:
            case 104:
            case 106:
            case 107:
            case 1000:
            case 1001:
            case 1002:
                loginWithToken();
                break;
            case 105:
                // drop the cached token so a fresh one is requested
                LocationCache.signalToken = null;
                AccountStore.saveToken(context, UserInfo.MINE.user_id, null);
                loginWithToken();
                break;
        }
    }

    @Override public void onMessageAppReceived(String info) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onMessageAppReceived info=" + info);
        }
    }

    @Override public void onMessageChannelReceive(String channelId, String account, int uid, String msg) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onMessageChannelReceive channelId=" + channelId + "; account=" + account
                    + "; uid=" + uid + "; msg=" + msg);
        }
        // Only respondTag on the bound channel counts, and the sending account is reported as the
        // peer.
        if (invitation != null && invitation.channel.equals(channelId) && respondTag.equals(msg)) {
            listener.onSessionReady(this, channelId, account, null);
        }
    }

    @Override public void onMessageInstantReceive(String account, int uid, String msg) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onMessageInstantReceive account=" + account + "; uid=" + uid + "; msg=" + msg);
        }
        // An exception thrown by showMessage is printed and not passed back into the SDK callback.
        try {
            if (invitation != null && invitation.account.equals(account)) {
                invitation.callback.showMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onMessageSendError(String msgId, int error) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onMessageSendError msgId=" + msgId + "; error=" + error);
        }
    }

    @Override public void onMessageSendSuccess(String msgId) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onMessageSendSuccess msgId=" + msgId);
        }
    }

    @Override public void onMsg(String s, String s1, String s2) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onMsg s=" + s + "; s1=" + s1 + "; s2=" + s2);
        }
    }

    @Override public void onQueryUserStatusResult(String account, String status) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onQueryUserStatusResult account=" + account + "; status=" + status);
        }
    }

    /**
     * Reconnection events are only logged; nothing here changes.
     */
    @Override public void onReconnected(int fd) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onReconnected fd=" + fd);
        }
    }

    @Override public void onReconnecting(int retry) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onReconnecting retry=" + retry);
        }
    }

    @Override public void onUserAttrAllResult(String account, String value) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onUserAttrAllResult account =" + account + "; value=" + value);
        }
    }

    @Override public void onUserAttrResult(String account, String name, String value) {
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onUserAttrAllResult account =" + account + "; name" + name + "; value=" + value);
        }
    }
}
