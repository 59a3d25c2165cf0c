/*
 * Drives the app in a simulated device against an in-process stub server through whole video
 * calls: what the call screen shows, what the server charges, the in-call controls, gifts, hanging
 * up, rating and random matching. setUp sends RxJava io work through a counting pool, so pass()
 * can wait until requests settle both before and after it moves the call clock. callFromFeed,
 * callAccepted and peerCalls place calls in either direction. peerAccepts and peerEvent play the
 * peer's client. Each test signs in with a starting balance, then reads balances and call records
 * from the server's stores rather than from the app.
 */
package com.calnotix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnotix.accounting.auth.LoginActivity;
import com.calnotix.callkit.R;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallActivity;
import com.calnotix.callkit.call.CallApi;
import com.calnotix.callkit.call.VideoRatingActivity;
import com.calnotix.callkit.call.bean.ChatInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.ui.RandomSelectFragment;
import com.calnotix.callkit.call.ui.WaitFragment;
import com.calnotix.callkit.feed.RatingActivity;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.FileUtil;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.stubserver.Accounts;
import com.calnotix.stubserver.SignalRelay;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video calls, part 2: in the call (fee, free time, controls, gifts, hang-up, rating) and random
 * match. The other party is played through the relay's in-process peers; call timers run on a
 * TestScheduler.
 */
public class VideoCallTest extends CallTestBase {
    /**
     * Cached so that a request blocked on the stub server never holds back later ones; static, so
     * every test shares the same threads.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /** Requests and subscriptions on RxJava's io scheduler not yet done. */
    private final AtomicInteger ioTasks = new AtomicInteger();

    @Before
    public void setUp() {
        // Wraps the pool in a Scheduler that counts work. The counter rises before the task is
        // handed to the pool, so there is no moment when work is queued but the count reads zero.
        Scheduler io = Schedulers.from(task -> {
            ioTasks.incrementAndGet();
            POOL.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decrementing in finally keeps the count right even when a request throws;
                    // otherwise pass() would wait forever for a task that already died.
                    ioTasks.decrementAndGet();
                }
            });
        });
        // Every Schedulers.io() call made after this returns the counting scheduler; the handler
        // ignores the default scheduler it is given.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
    }

    private void callFromFeed() {
        // The video chat entry is not on screen at first, so the test walks through two tabs to
        // reach it. A later call in the same test finds it already visible and taps it directly.
        if (device.find("视频聊天") == null) {
            device.tap("我的");
            device.tap("福利社");
            device.waitUntil(() -> device.find("视频聊天") != null);
        }
        device.tap("视频聊天");
        // Reaching WaitFragment means the app has placed the call and is waiting for the peer to
        // answer.
        device.waitUntil(() -> fragment() instanceof WaitFragment);
    }

    /** Calls the peer from its moment in the feed and the peer accepts; returns the channel. */
    private String callAccepted() throws Exception {
        callFromFeed();
        // Must follow callFromFeed, because peerAccepts takes the invite that placing the call
        // sends.
        String channel = peerAccepts();
        device.waitUntil(this::inCall);
        return channel;
    }

    private String text(int id) {
        // Throws if the view is missing or is not a TextView, which makes a wrong id fail loudly.
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    private JsonObject post(Accounts.User from, String path, Map<String, String> body) throws Exception {
        // Looks up the user's credential on the stub server and goes through the credential-based
        // post, so requests count as coming from that user's own client.
        return post(server.accounts.credentialFor(from), path, body);
    }

    /** A call event the peer's client sends to the server for this call. */
    private JsonObject peerEvent(int type, String channel, Accounts.User caller, Accounts.User callee) throws Exception {
        // Caller and callee are passed separately, so the same helper can report on calls in
        // either direction. The tests use type 103 to end a call before the app answers.
        return post(peer, "/v1/call/heartbeat", CallApi.buildMessage(type,
                CallApi.buildCallParams(channel, caller.user_id, caller.user_no, callee.user_id, callee.user_no)));
    }

    /** Lets the seconds pass once the app's requests are done, then waits for those they start. */
    private void pass(long seconds) {
        // Requests still in flight may set up timers from the current clock; advancing first would
        // let those timers miss the time that passes.
        device.waitUntil(() -> ioTasks.get() == 0);
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Timers that fire during the advance start new requests, such as fee updates, so the
        // assertions after pass() see their results. pass(0) only flushes work that is already
        // pending.
        device.waitUntil(() -> ioTasks.get() == 0);
    }

    private long balance(Accounts.User user) {
        // Reads the server's stored balance, so the tests check what was actually charged, not
        // what the app displays.
        return server.accounts.user(user.user_id).total_balance;
    }

    /** The peer's client starts a call to the app over signalling; the app rings. */
    private String peerCalls() throws Exception {
        // The call is registered on the server first, then the invite goes out over signalling,
        // just as the peer's client would do it.
        String channel = callEvent(peer);
        invite(sig, channel);
        device.waitUntil(() -> device.find("接听") != null);
        return channel;
    }

    /** Opens the random match as a caller would, picks the filter and starts it. */
    private void matchRandom(String gender) {
        device.start(new Intent(RuntimeEnvironment.getApplication(), CallActivity.class));
        // The intro dialog appears only on a first visit; dismissing it leads straight to the
        // filter picker.
        if (device.find("我知道了") != null) {
            device.tap("我知道了");
            device.tap("选择 ›");
        }
        // Lets the picker's delayed main-thread work run before the tap, and again after it, so
        // each tap lands on a settled screen.
        idle();
        device.tap(gender);
        idle();
        device.tap("开始心动");
        // Starting waits for the server's random-match info. If the selection screen is still
        // showing afterwards, a second tap on start is needed to begin matching.
        device.waitUntil(() -> UserInfo.MINE.random_info != null);
        if (fragment() instanceof RandomSelectFragment) {
            device.tap("开始心动");
        }
    }

    /** The invite the peer gets; it answers and accepts as its client does. */
    private String peerAccepts() throws Exception {
        device.waitUntil(() -> fragment() instanceof WaitFragment);
        // signallingDone runs before taking the invite, and the take waits up to 3000 ms for it.
        signallingDone();
        String channel = sig.take("onInviteReceived", 3000).get("channel").getAsString();
        // Replies in the client's order: a RESPOND channel message, then accept, then join. The
        // app treats the call as answered only after this sequence.
        sig.send("channelMsg", "channel", channel, "msg", "RESPOND", "msgId", "1");
        sig.send("accept", "channel", channel, "account", me.user_id);
        sig.send("join", "channel", channel);
        return channel;
    }

    private void idle() {
        // Advances the main looper's clock by two seconds so posted and delayed UI tasks run, then
        // lets the device settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        device.settle();
    }

    private boolean shown(int id) {
        // isShown is true only when the view and all of its ancestors are visible, so hiding a
        // parent also counts as hidden.
        return device.top().findViewById(id).isShown();
    }

    /**
     * Starting with 1000: the fee shows 30 as soon as the call connects, and the server has
     * charged 30 up front. At 00:30 it is still 30. At 01:01 both the screen and the server show
     * 45. The balance stays 1000 while the call is live; the free-time test shows the charge is
     * taken after hang-up.
     */
    @Test
    public void paidTimeStartsWithThePeerAndTheFee() throws Exception {
        signedIn(1000);
        String channel = callAccepted();
        SignalRelay.Peer rtc = server.relay.rtcPeer(channel, 0, true);
        device.waitUntil(() -> "30".equals(text(R.id.tv_call_fee)));
        assertEquals("来聊ID：" + peer.user_no, text(R.id.tv_id));
        assertEquals("小桃", text(R.id.nickname));
        SimpleDraweeView avatar = device.top().findViewById(R.id.avatar);
        assertTrue(avatar.getController().toString().contains(peer.avatar));
        assertNotNull(rtc.take("onUserJoined", 3000));
        device.waitUntil(() -> ((ViewGroup) device.top().findViewById(R.id.remote_video)).getChildCount() == 1);
        assertEquals(30, server.calls.call(channel).charged);
        pass(30);
        assertEquals("00:30", text(R.id.tv_time));
        assertEquals("30", text(R.id.tv_call_fee));
        pass(31);
        assertEquals("01:01", text(R.id.tv_time));
        assertEquals("45", text(R.id.tv_call_fee));
        assertEquals(45, server.calls.call(channel).charged);
        assertEquals(1000, balance(me));
    }

    /**
     * The callee sees half of what the server charges: 75 shown against 150 charged after 61
     * seconds. The recharge bar stays hidden for the callee.
     */
    @Test
    public void theCalleeSeesItsShareOfTheFee() throws Exception {
        signedIn(0);
        String channel = peerCalls();
        device.tap("接听");
        device.waitUntil(() -> "50".equals(text(R.id.tv_call_fee)));
        pass(61);
        assertEquals("75", text(R.id.tv_call_fee));
        assertEquals(150, server.calls.call(channel).charged);
        assertFalse(shown(R.id.charge));
    }

    /**
     * With 100, nothing warns at 60 seconds; at 61 a toast and a remaining-time tip appear. The
     * recharge button opens the web page, and returning keeps the call alive. At 180 seconds the
     * fee is 90. One second later the call ends with state 103, leaving 100 − 90 = 10.
     */
    @Test
    public void aLowBalanceWarnsThenEndsTheCall() throws Exception {
        signedIn(100);
        String channel = callAccepted();
        pass(60);
        assertFalse(shown(R.id.charge));
        pass(1);
        assertEquals("余额不够聊2分钟了，建议快去充值", lastToast());
        assertEquals("剩余聊天时间：140s", text(R.id.charge_tips));
        device.tap("充值");
        assertTrue(device.top() instanceof WebEmbedActivity);
        device.tap("返回");
        pass(119);
        assertTrue(inCall());
        assertEquals("90", text(R.id.tv_call_fee));
        pass(1);
        assertEquals("余额不足，已挂断", lastToast());
        assertFalse(device.top() instanceof CallActivity);
        device.waitUntil(() -> server.calls.call(channel).state == 103);
        assertEquals(10, balance(me));
    }

    /**
     * A random match grants 60 free seconds at fee 0. Crossing them hides the free-time banner and
     * charges 30, and hanging up leaves 70 of 100. With only 20 left, the second match ends when
     * the free time runs out, and the balance stays 20.
     */
    @Test
    public void freeTimeComesBeforePaidTime() throws Exception {
        signedIn(100);
        matchRandom("全部");
        String channel = peerAccepts();
        device.waitUntil(this::inCall);
        pass(0);
        assertEquals("免费时间还剩60秒，点此充值", text(R.id.tv_xd_time));
        assertEquals("0", text(R.id.tv_call_fee));
        pass(59);
        assertEquals("免费时间还剩1秒，点此充值", text(R.id.tv_xd_time));
        pass(1);
        assertFalse(shown(R.id.xindong));
        assertEquals("30", text(R.id.tv_call_fee));
        assertEquals(30, server.calls.call(channel).charged);
        device.tap("挂断");
        device.waitUntil(() -> balance(me) == 70);

        server.accounts.setBalance(me.user_id, 20);
        matchRandom("全部");
        String second = peerAccepts();
        device.waitUntil(this::inCall);
        pass(60);
        assertFalse(device.top() instanceof CallActivity);
        device.waitUntil(() -> server.calls.call(second).state == 103);
        assertEquals(20, balance(me));
    }

    /**
     * The balance drops to 10 after the call is placed but before the peer accepts. Paid time then
     * cannot start, so the app leaves the call and nothing is charged. In the second part the peer
     * reports type 103 before the app answers, and answering just leaves the call screen.
     */
    @Test
    public void paidTimeThatDoesntStartEndsTheCall() throws Exception {
        signedIn(1000);
        callFromFeed();
        server.accounts.setBalance(me.user_id, 10);
        String channel = peerAccepts();
        device.waitUntil(() -> toasted("余额不足，请先充值") && !(device.top() instanceof CallActivity));
        device.waitUntil(() -> server.calls.call(channel).state == 103);
        assertEquals(10, balance(me));

        String ended = peerCalls();
        peerEvent(103, ended, peer, me);
        device.tap("接听");
        device.waitUntil(() -> !(device.top() instanceof CallActivity));
    }

    @Test
    public void controlsReachThePeer() throws Exception {
        signedIn(1000);
        String channel = callAccepted();
        SignalRelay.Peer rtc = server.relay.rtcPeer(channel, 0, true);
        device.tap("更多");
        idle();
        device.tap("话筒");
        assertEquals("话筒已关闭", lastToast());
        device.tap("话筒");
        assertEquals("话筒已开启", lastToast());
        device.tap("翻转");
        device.tap("摄像头");
        assertEquals("视频已关闭", lastToast());
        assertFalse(shown(R.id.local_video));
        assertTrue(sig.take("onMessageInstantReceive", 3000).get("msg").getAsString().contains("VIDEOFF"));
        assertTrue(rtc.take("onUserMuteVideo", 3000).get("muted").getAsBoolean());
        device.tap("摄像头");
        assertTrue(sig.take("onMessageInstantReceive", 3000).get("msg").getAsString().contains("VIDEOON"));
        assertTrue(shown(R.id.local_video));

        sig.send("instant", "account", me.user_id, "msg", JsonUtil.toJson(new ChatInfo(1, channel, "VIDEOFF")), "msgId", "2");
        device.waitUntil(() -> !shown(R.id.remote_video));
        sig.send("instant", "account", me.user_id, "msg", JsonUtil.toJson(new ChatInfo(1, channel, "VIDEOON")), "msgId", "3");
        device.waitUntil(() -> shown(R.id.remote_video));

        device.tap(R.id.call_fragment);
        assertFalse(shown(R.id.overlay));
        assertFalse(shown(R.id.local_video));
        device.tap(R.id.call_fragment);
        assertTrue(shown(R.id.overlay));
        assertTrue(inCall());
    }

    /** The peer's client sends the app a gift as the server takes it, then tells the app. */
    private void peerGives(String channel, String giftNo) throws Exception {
        GiftInfo gift = new GiftInfo();
        gift.giftNo = giftNo;
        gift.count = 1;
        Map<String, String> body = new HashMap<>();
        body.put("data", CryptoUtil.encrypt(JsonUtil.toJson(CallApi.buildGiftParams(channel, peer.user_id, me.user_id, gift))));
        assertTrue(post(peer, "/v1/call/gift", body).getAsJsonObject("data").get("result").getAsBoolean());
        gift.price = 10;
        sig.send("instant", "account", me.user_id, "msg", JsonUtil.toJson(new ChatInfo(2, channel, JsonUtil.toJson(gift))), "msgId", "9");
    }

    @Test
    public void giftsGoToThePeerByPrice() throws Exception {
        signedIn(525);
        peerGives("earlier", "g1");
        String channel = callAccepted();
        pass(0);
        device.tap("礼物");
        device.waitUntil(() -> device.find("玫瑰") != null);
        assertEquals("[玫瑰, 10, 金币, 巧克力, 66, 金币, 跑车, 520, 金币, 余额：, 500, 充值 ›, 赠送]",
                device.texts().subList(0, 13).toString());
        device.tap("跑车");
        device.tap("赠送");
        device.tap("去充值");
        assertTrue(device.top() instanceof WebEmbedActivity);
        device.tap("返回");
        device.tap("玫瑰");
        device.tap("赠送");
        device.waitUntil(() -> device.find("赠送") == null);
        JsonObject sent = sig.take("onMessageInstantReceive", 3000);
        assertTrue(sent.get("msg").getAsString().contains("玫瑰"));
        assertEquals(520, balance(me));
        assertEquals(995, balance(peer));

        peerGives(channel, "g1");
        device.waitUntil(() -> balance(me) == 525);
        device.tap("礼物");
        device.waitUntil(() -> device.texts().contains("495"));
        device.back();
        device.tap("收到礼物：");
        idle();
        RecyclerView history = device.top().findViewById(R.id.rv_history);
        assertTrue(history.isShown());
        assertEquals("[×, 1, 10, 金币]", device.texts().subList(device.texts().indexOf("×"), device.texts().indexOf("×") + 4).toString());
    }

    @Test
    public void eitherSideEndsTheCallOnBoth() throws Exception {
        signedIn(1000);
        String channel = callAccepted();
        SignalRelay.Peer rtc = server.relay.rtcPeer(channel, 0, true);
        assertNotNull(rtc.take("onUserJoined", 3000));
        device.tap("挂断");
        assertFalse(device.top() instanceof CallActivity);
        assertNotNull(sig.take("onChannelUserLeaved", 3000));
        assertNotNull(rtc.take("onUserOffline", 3000));
        JsonObject report;
        // Skips any other IM messages until the report with this tag arrives.
        do report = im.take("message", 3000); while (!"CallKit: CommandPayload".equals(report.get("tag").getAsString()));
        assertEquals(1002, JsonParser.parseString(SignalRelay.text(report)).getAsJsonObject().get("code").getAsInt());
        device.waitUntil(() -> Boolean.TRUE.equals(server.calls.call(channel).callerEnd));

        String second = callAccepted();
        sig.send("leave", "channel", second);
        device.waitUntil(() -> !(device.top() instanceof CallActivity));
        device.waitUntil(() -> server.calls.call(second).state == 103);

        String third = peerCalls();
        device.tap("接听");
        SignalRelay.Peer media = server.relay.rtcPeer(third, 0, true);
        assertNotNull(media.take("onUserJoined", 3000));
        media.send("leave");
        device.waitUntil(() -> !(device.top() instanceof CallActivity));
    }

    @Test
    public void aRatingLandsInThePeersRatings() throws Exception {
        signedIn(1000);
        callAccepted();
        pass(0);
        device.tap("挂断");
        assertTrue(device.top() instanceof VideoRatingActivity);
        device.tap("提交评价");
        assertEquals("请先选择星级", lastToast());
        ((RatingBar) device.top().findViewById(R.id.rating)).setRating(4);
        device.type(R.id.et, "聊得很开心");
        device.tap("提交评价");
        device.waitUntil(() -> toasted("评价成功"));
        device.tap("今天天气真好");
        device.waitUntil(() -> device.find("收到的评价 ›") != null);
        device.tap("收到的评价 ›");
        assertTrue(device.top() instanceof RatingActivity);
        device.waitUntil(() -> device.find("聊得很开心") != null);
        assertTrue(device.texts().contains("阿明"));
    }

    @Test
    public void randomMatchFindsSomeoneOfTheChosenGender() throws Exception {
        signedIn(0);
        device.start(new Intent(RuntimeEnvironment.getApplication(), CallActivity.class));
        assertTrue(device.texts().contains("什么是心动？"));
        device.tap("我知道了");
        List<String> shared = new ArrayList<>();
        ReflectionHelpers.setStaticField(SdkHelper.class, "shareCallback", new SdkHelper.ShareCallback() {
            @Override
            public void requestSignIn(Activity activity) {
            }

            @Override
            public void share(Activity activity, String targetId, String title, String desc, Bitmap thumb, String url) {
                shared.add(url);
            }
        });
        device.tap("分享");
        device.tap("分享");
        assertEquals(server.url() + "/static/share.html?userId=" + me.user_id, shared.get(0));
        device.tap("选择 ›");
        idle();
        device.tap("男生");
        idle();
        device.tap("开始心动");
        device.waitUntil(() -> UserInfo.MINE.random_info != null);
        device.tap("开始心动");
        device.waitUntil(() -> toasted("暂时没有匹配到在线的人，请稍后再试"));
        idle();
        device.tap("女生");
        idle();
        device.tap("开始心动");
        assertEquals("{\"gender\":2}", FileUtil.readPrivateFile(device.top(), "call_choice.json"));
        device.waitUntil(() -> fragment() instanceof WaitFragment);
        signallingDone();
        String first = sig.take("onInviteReceived", 3000).get("channel").getAsString();
        pass(0);
        assertTrue(device.texts().contains("正在为你匹配，20秒"));
        pass(20);
        assertEquals(first, sig.take("onInviteEndByPeer", 3000).get("channel").getAsString());
        String channel = peerAccepts();
        assertNotEquals(first, channel);
        device.waitUntil(this::inCall);
        assertEquals(me.user_id, server.calls.call(channel).callerId);
        pass(0);
        assertEquals("免费时间还剩60秒，点此充值", text(R.id.tv_xd_time));

        device.tap("挂断");
        device.start(new Intent(RuntimeEnvironment.getApplication(), CallActivity.class));
        assertEquals("女生", text(R.id.tv_selected));
    }

    @Test
    public void randomMatchNeedsAUserWhoCanPay() throws Exception {
        signedIn(200);
        server.calls.setFreeTries(me.user_id, 0);
        matchRandom("全部");
        assertTrue(device.top() instanceof WebEmbedActivity);
        device.back();
        assertEquals(200, balance(me));

        UserInfo.MINE.user_no = null;
        device.tap("开始心动");
        assertTrue(device.top() instanceof LoginActivity);
    }
}
