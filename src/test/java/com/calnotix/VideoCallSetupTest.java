/*
 * Each test signs in through the overridden signedIn, which also waits for both kit connections.
 * Then either the app calls the peer from the feed (callFromFeed) or the peer calls the app
 * (peerCalls). The peer acts through two SignalRelay endpoints from CallTestBase: sig, the
 * signalling path, and im, which carries CommandMessage payloads tagged with CMD. Assertions read
 * what those endpoints received, the server's call records, the app's screens and toasts, and the
 * ringtone player held privately by the current CallSession. pass advances the shared clock so the
 * ring timeouts fire.
 */
package com.calnotix;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.calnotix.accounting.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.event.KickOffEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallActivity;
import com.calnotix.callkit.call.CallApi;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.call.CallSession;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.core.LocationCache;
import com.calnotix.callkit.message.CommandMessage;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.stubserver.Accounts;
import com.calnotix.stubserver.Calls;
import com.calnotix.stubserver.SignalRelay;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.disposables.Disposable;
import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video calls, part 1: the kit's sign-in, invite, ring, accept, refuse, cancel. The app is one
 * party; the other is played through the relay's in-process peers. The call timers run on a
 * TestScheduler set as RxJava's computation scheduler, so 15/30/60 s pass without waiting.
 */
public class VideoCallSetupTest extends CallTestBase {
    /**
     * The IM tag call commands travel under; imTake skips messages under any other tag.
     */
    private static final String CMD = "CallKit: CommandMessage";

    /** A restored session as CallTestBase signs in, with the kit connected on both paths. */
    @Override
    protected void signedIn(long balance) throws InterruptedException {
        // Tests send on both paths right after sign-in, so this waits until both report connected.
        super.signedIn(balance);
        device.waitUntil(this::kitOnline);
    }

    private boolean kitOnline() {
        return CallManager.isConnected() && RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    private void openFeed() {
        device.tap("我的");
        device.tap("福利社");
        device.waitUntil(() -> device.find("今天天气真好") != null);
    }

    /** Taps 视频聊天 on the peer's moment; returns the channel the peer is invited to. */
    private String callFromFeed() throws Exception {
        device.tap("视频聊天");
        device.waitUntil(() -> device.top() instanceof CallActivity);
        // The invite must arrive on the signalling path within 3 s, naming the app's user as the
        // caller.
        JsonObject invite = sig.take("onInviteReceived", 3000);
        assertEquals(me.user_id, invite.get("account").getAsString());
        signallingDone();
        return channel(invite);
    }

    private static String channel(JsonObject event) {
        // Null when a take timed out, so comparing it with an expected channel fails the assertion
        // instead of throwing.
        return event == null ? null : event.get("channel").getAsString();
    }

    /** The peer's client starts a call to the app: event 101, then the invite on one path. */
    private String peerCalls(Accounts.User caller, SignalRelay.Peer via, boolean signalling) throws Exception {
        // callEvent registers the call with the server and yields its channel; the invite then
        // goes out over the chosen path only.
        String channel = callEvent(caller);
        if (signalling) {
            invite(via, channel);
        } else {
            imSend(via, "CHANNEL_INVITE", channel, extra);
        }
        return channel;
    }

    private JsonObject post(String credential, Map<String, String> body) throws Exception {
        return post(credential, "/v1/call/heartbeat", body);
    }

    private void imSend(SignalRelay.Peer from, String code, String channel, String details) {
        // Encodes the command with the sender's own account, as it would arrive from that user's
        // client.
        from.sendMessage(me.user_id, CMD, new CommandMessage(code, channel, from.account, details).encode());
    }

    private CommandMessage imTake(SignalRelay.Peer to, String code) throws Exception {
        return imTake(to, code, 3000);
    }

    /** The next call command of this code the peer gets over IM; null after ms. */
    private CommandMessage imTake(SignalRelay.Peer to, String code, long ms) throws Exception {
        JsonObject event;
        // Every message taken is consumed, including those skipped for a wrong tag or code; the
        // loop returns null once a take waits ms with nothing arriving.
        while ((event = to.take("message", ms)) != null) {
            CommandMessage message = new CommandMessage(SignalRelay.data(event));
            if (CMD.equals(event.get("tag").getAsString()) && code.equals(message.code)) return message;
        }
        return null;
    }

    private CallSession session() {
        return (CallSession) CallManager.getSession();
    }

    /** What the call's ringtone player plays; null when it doesn't. */
    private DataSource playing() {
        return playing(session());
    }

    private static DataSource playing(CallSession session) {
        // The player is a private field of the session, read by reflection; an absent player and a
        // stopped one both give null.
        MediaPlayer player = ReflectionHelpers.getField(session, "ringtonePlayer");
        return player != null && player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    private void pass(long seconds) {
        // Moves the TestScheduler's virtual clock, then settles the main thread so the UI's
        // reactions to the fired timers run.
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        device.settle();
    }

    @Test
    public void kitSignsInAfterLoginAndAgainBackInTheForeground() throws Exception {
        me = user("阿明", 0);
        launch();
        assertFalse(CallManager.isConnected());
        device.tap("我的");
        device.tap("登录 / 注册");
        device.type(R.id.username, me.mobile);
        device.type(R.id.password, "secret1");
        device.tap(R.id.login);
        // Logging in through the UI alone must connect the kit, and the relay confirms the account
        // is online.
        device.waitUntil(() -> kitOnline() && server.relay.isOnline(me.user_id));

        // A second signalling login under the app's own account takes its connection away; the app
        // reconnects once it returns to the foreground.
        server.relay.signalPeer(me.user_id);
        device.waitUntil(() -> !CallManager.isConnected());
        device.home();
        device.reopen();
        device.waitUntil(CallManager::isConnected);
    }

    @Test
    public void callAUserFromTheFeedRingsThenTimesOut() throws Exception {
        signedIn(1000);
        openFeed();
        String channel = callFromFeed();
        // The outgoing screen shows exactly the peer's name, the waiting text and 挂断.
        assertEquals("[小桃, 正在等待对方接听…, 挂断]", device.texts().toString());
        SimpleDraweeView avatar = device.top().findViewById(com.calnotix.callkit.R.id.avatar);
        assertTrue(avatar.getController().toString().contains(ImageUtil.getFullUrl(peer.avatar)));
        // call_wait as the ringtone, the server's active call with callee and fee 30, and an IM
        // invite carrying the caller's PeerInfo show the invite went out on both paths.
        assertEquals(raw("call_wait"), playing());
        Calls.CallRecord call = server.calls.activeCall(me.user_id);
        assertEquals(channel, call.channel);
        assertEquals(peer.user_id, call.calleeId);
        assertEquals(30, call.fee);
        assertEquals(me.user_id, JsonUtil.fromJson(imTake(im, "CHANNEL_INVITE").details, PeerInfo.class).userId);

        // Once the peer responds on signalling, the IM invite is withdrawn.
        sig.send("channelMsg", "channel", channel, "msg", "RESPOND", "msgId", "1");
        assertNotNull(imTake(im, "INVITE_REVOKE"));
        // After 15 s a hint toast appears while it keeps ringing; at 60 s in total the call ends,
        // the invite is cancelled and the server's record reaches state 103.
        pass(15);
        assertTrue(toasted("对方手机可能不在身边，建议多等一会哦"));
        assertTrue(device.top() instanceof CallActivity);
        pass(45);
        assertFalse(device.top() instanceof CallActivity);
        assertEquals(channel, channel(sig.take("onInviteEndByPeer", 3000)));
        device.waitUntil(() -> server.calls.call(channel).state == 103);
    }

    @Test
    public void hangingUpWhileItRingsWithdrawsTheInvite() throws Exception {
        signedIn(1000);
        openFeed();
        String channel = callFromFeed();
        CallSession ringing = session();
        // Hanging up stops the ringing session's ringtone, ends the invite on signalling, revokes
        // it over IM and marks the server record as ended by the caller.
        device.tap("挂断");
        assertFalse(device.top() instanceof CallActivity);
        assertNull(playing(ringing));
        assertEquals(channel, channel(sig.take("onInviteEndByPeer", 3000)));
        assertEquals(channel, imTake(im, "INVITE_REVOKE").channel);
        device.waitUntil(() -> Boolean.TRUE.equals(server.calls.call(channel).callerEnd));
    }

    @Test
    public void aCallRingsAndAnotherIsRefusedAsBusy() throws Exception {
        signedIn(0);
        String channel = peerCalls(peer, sig, true);
        device.waitUntil(() -> device.top() instanceof CallActivity);
        // The same invite also arrives over IM; the screen still shows one incoming call with 挂断
        // and 接听.
        imSend(im, "CHANNEL_INVITE", channel, extra);
        assertEquals("[小桃, 邀请你视频聊天, 挂断, 接听]", device.texts().toString());
        // An incoming call rings with default1 and vibrates, and its receipt is acknowledged on
        // both paths.
        assertEquals(raw("default1"), playing());
        Vibrator vibrator = (Vibrator) device.top().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(channel, channel(sig.take("onMessageChannelReceive", 3000)));
        assertNotNull(imTake(im, "INVITE_RECEIVE"));

        Accounts.User other = user("阿杰", 1000);
        SignalRelay.Peer otherSig = server.relay.signalPeer(other.user_id);
        SignalRelay.Peer otherIm = server.relay.imPeer(other.user_id);
        // A second caller while the first call rings is refused as BUSYING on both paths, and the
        // session keeps the first channel.
        String busy = peerCalls(other, otherSig, true);
        assertTrue(otherSig.take("onMessageInstantReceive", 3000).get("msg").getAsString().contains("BUSYING"));
        assertEquals(busy, channel(otherSig.take("onInviteRefusedByPeer", 3000)));
        imSend(otherIm, "CHANNEL_INVITE", busy, extra);
        assertTrue(imTake(otherIm, "INVITE_REFUSE").details.contains("BUSYING"));
        assertEquals(channel, session().getChannel());
    }

    @Test
    public void acceptingMovesBothSidesIntoTheCall() throws Exception {
        signedIn(0);
        String channel = peerCalls(peer, sig, true);
        device.waitUntil(() -> device.top() instanceof CallActivity);
        CallSession ringing = session();
        device.tap("接听");
        // Accepting sends the peer the accepted and joined events, stops ringing and vibration,
        // and moves the server record to state 102.
        assertEquals(channel, channel(sig.take("onInviteAcceptedByPeer", 3000)));
        assertNotNull(sig.take("onChannelUserJoined", 3000));
        assertNull(playing(ringing));
        assertFalse(shadowOf((Vibrator) device.top().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(inCall());
        device.waitUntil(() -> server.calls.call(channel).state == 102);
    }

    @Test
    public void refusingTellsTheCallerAndTheServer() throws Exception {
        signedIn(0);
        String channel = peerCalls(peer, sig, true);
        device.waitUntil(() -> device.top() instanceof CallActivity);
        // Refusing tells the caller on signalling and marks the server record refused.
        device.tap("挂断");
        assertFalse(device.top() instanceof CallActivity);
        assertEquals(channel, channel(sig.take("onInviteRefusedByPeer", 3000)));
        device.waitUntil(() -> server.calls.call(channel).refused);
    }

    @Test
    public void callCommandsTravelOverImAndAKickOffLogsOut() throws Exception {
        signedIn(0);
        String channel = peerCalls(peer, im, false);
        device.waitUntil(() -> device.top() instanceof CallActivity);
        // An invite that came only over IM is answered over IM with INVITE_RESPOND; revoking it
        // closes the call screen and stops the ringtone.
        assertEquals(channel, imTake(im, "INVITE_RESPOND").channel);
        CallSession ringing = session();
        imSend(im, "INVITE_REVOKE", channel, "");
        device.waitUntil(() -> !(device.top() instanceof CallActivity));
        assertNull(playing(ringing));

        List<Object> events = new ArrayList<>();
        // Subscribed before the kick so the event cannot be missed, and disposed afterwards.
        Disposable bus = EventBus.observe().subscribe(events::add);
        // A new IM login under the app's own account kicks it off: the user becomes a guest and
        // the kit disconnects.
        server.relay.imPeer(me.user_id);
        device.waitUntil(() -> events.stream().anyMatch(e -> e instanceof KickOffEvent));
        bus.dispose();
        assertTrue(UserInfo.MINE.isGuest());
        assertFalse(CallManager.isConnected());
    }

    @Test
    public void aSignallingTokenTheRelayRefusesIsReplaced() throws Exception {
        // The preset signal token was issued for the peer's account; the app still comes online as
        // its own user, so a refused token is replaced during sign-in.
        LocationCache.signalToken = server.relay.issueSignalToken(peer.user_id);
        signedIn(0);
        assertTrue(server.relay.isOnline(me.user_id));
    }

    @Test
    public void aCallThatCantStartSaysWhy() throws Exception {
        signedIn(0);
        // Calling oneself is refused before anything is sent.
        CallActions.callUser(device.top(), UserInfo.MINE);
        assertEquals("不能跟自己视频哦", lastToast());

        openFeed();
        device.tap("视频聊天");
        // With a zero balance the call stops at a recharge offer, whose page opens with the user
        // id, and the balance stays 0.
        device.waitUntil(() -> device.find("余额不足，请先充值") != null);
        device.tap("去充值");
        assertTrue(device.top() instanceof WebEmbedActivity);
        assertTrue(device.top().getIntent().getStringExtra("video_url").endsWith("/static/recharge.html?userId=" + me.user_id));
        assertEquals(0, server.accounts.user(me.user_id).total_balance);

        server.accounts.setBalance(me.user_id, 1000);
        // With funds but the peer logged out on both paths, the call stops at 对方不在线 and the server
        // creates no call.
        sig.send("logout");
        im.send("logout");
        device.back();
        device.tap("视频聊天");
        device.waitUntil(() -> toasted("对方不在线"));
        assertNull(server.calls.activeCall(me.user_id));
    }

    @Test
    public void withoutSignallingOrImNoCallIsPlaced() {
        me = user("阿明", 1000);
        // The user is set up directly with a credential the kit cannot use, so neither path
        // connects and the call is refused at once.
        UserInfo.MINE.user_id = me.user_id;
        UserInfo.MINE.user_no = me.user_no;
        UserInfo.MINE.credential = "expired";
        launch();
        openFeed();
        device.tap("视频聊天");
        assertEquals("未连接到视频聊天服务器，请稍后重试", lastToast());
        assertFalse(device.top() instanceof CallActivity);
        assertNull(server.calls.activeCall(me.user_id));
    }

    @Test
    public void theFirstConfirmationWinsAndTheOtherInviteIsWithdrawn() throws Exception {
        signedIn(1000);
        openFeed();
        String first = callFromFeed();
        // The peer answers over IM first, so the app ends the signalling invite, and a later
        // signalling RESPOND revokes nothing.
        imSend(im, "INVITE_RESPOND", first, "");
        assertEquals(first, channel(sig.take("onInviteEndByPeer", 3000)));
        sig.send("channelMsg", "channel", first, "msg", "RESPOND", "msgId", "1");
        assertNull(imTake(im, "INVITE_REVOKE", 500));
        imSend(im, "INVITE_ACCEPT", first, "");
        device.waitUntil(this::inCall);
        // Hanging up the accepted call leaves the channel over IM, the path that answered first.
        device.tap("挂断");
        assertEquals(first, imTake(im, "CHANNEL_LEAVE").channel);

        String second = callFromFeed();
        // This time signalling answers first, so the IM invite is revoked; a later IM response
        // ends nothing on signalling until the app hangs up.
        sig.send("channelMsg", "channel", second, "msg", "RESPOND", "msgId", "2");
        assertEquals(second, imTake(im, "INVITE_REVOKE").channel);
        imSend(im, "INVITE_RESPOND", second, "");
        assertNull(sig.take("onInviteEndByPeer", 500));
        device.tap("挂断");
        assertEquals(second, channel(sig.take("onInviteEndByPeer", 3000)));
    }

    @Test
    public void unansweredInvitesTimeOut() throws Exception {
        signedIn(1000);
        openFeed();
        String out = callFromFeed();
        // Without any response the caller gives up at exactly 30 s, where the test above kept
        // ringing to 60 s after the peer's RESPOND.
        pass(29);
        assertTrue(device.top() instanceof CallActivity);
        pass(1);
        assertTrue(toasted("对方暂时无法接通"));
        assertFalse(device.top() instanceof CallActivity);
        assertEquals(out, channel(sig.take("onInviteEndByPeer", 3000)));

        String in = peerCalls(peer, sig, true);
        device.waitUntil(() -> device.top() instanceof CallActivity);
        // An incoming invite left unanswered is refused after 60 s with a TIMEOUT message, and the
        // server records the refusal.
        pass(60);
        assertFalse(device.top() instanceof CallActivity);
        assertTrue(sig.take("onMessageInstantReceive", 3000).get("msg").getAsString().contains("TIMEOUT"));
        assertEquals(in, channel(sig.take("onInviteRefusedByPeer", 3000)));
        device.waitUntil(() -> server.calls.call(in).refused);
    }

    @Test
    public void theCallerSeesARefusalOrABusyPeer() throws Exception {
        signedIn(1000);
        openFeed();
        String first = callFromFeed();
        // A refusal by the peer closes the screen, and the server records the call as not ended by
        // the caller.
        sig.send("refuse", "channel", first, "account", me.user_id);
        device.waitUntil(() -> !(device.top() instanceof CallActivity));
        device.waitUntil(() -> Boolean.FALSE.equals(server.calls.call(first).callerEnd));

        String second = callFromFeed();
        // A BUSYING instant message for the channel ends the call and withdraws the invite.
        sig.send("instant", "account", me.user_id, "msg", JsonUtil.toJson(new ChatInfo(1, second, "BUSYING")), "msgId", "1");
        device.waitUntil(() -> !(device.top() instanceof CallActivity));
        assertEquals(second, channel(sig.take("onInviteEndByPeer", 3000)));
    }

    @Test
    public void callEventsTravelEncrypted() throws Exception {
        me = user("阿明", 0);
        server.relay.imPeer(me.user_id);
        // The built body's data does not show the peer's id in plain text; the same params sent as
        // plain JSON are rejected with code 40002.
        Map<String, Object> params = CallApi.buildCallParams("", peer.user_id, peer.user_no, me.user_id, me.user_no);
        Map<String, String> body = CallApi.buildMessage(101, params);
        assertFalse(body.get("data").contains(peer.user_id));
        String credential = server.accounts.credentialFor(peer);
        body.put("data", JsonUtil.toJson(params));
        assertEquals(40002, post(credential, body).get("code").getAsInt());

        // An encrypted request under the peer's credential is accepted. Its result decrypts to
        // event 101, whose channel names a record with the peer as caller and the app's user as
        // callee.
        JsonObject reply = post(credential, CallApi.buildMessage(101, params));
        JsonObject event = JsonParser.parseString(CryptoUtil.decrypt(reply.getAsJsonObject("data").get("result").getAsString())).getAsJsonObject();
        assertEquals(101, event.get("eventType").getAsInt());
        Calls.CallRecord call = server.calls.call(event.getAsJsonObject("result").get("channelName").getAsString());
        assertEquals(peer.user_id, call.callerId);
        assertEquals(me.user_id, call.calleeId);
    }
}
