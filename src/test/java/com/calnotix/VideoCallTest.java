package com.calnotix;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallActivity;
import com.calnotix.callkit.call.CallApi;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.call.ui.ChatFragment;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.stubserver.Accounts;
import com.calnotix.stubserver.Calls;
import com.calnotix.stubserver.SignalRelay;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Video calls, part 2: in the call (fee, free time, controls, gifts, hang-up, rating) and random
 * match. The other party is played through the relay's in-process peers; call timers run on a
 * TestScheduler.
 */
public class VideoCallTest extends AppTestBase {
    private final TestScheduler clock = new TestScheduler();
    private Accounts.User me, peer;
    private SignalRelay.Peer sig, im;

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        for (String raw : new String[]{"call_wait", "default1"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/raw/" + raw)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        server.feed.clear();
        peer = server.feed.addHost("小桃", 2, 0, 30);
        server.feed.post(peer, "今天天气真好", 0, 0, false);
        server.accounts.setBalance(peer.user_id, 1000);
    }

    @After
    public void resetClock() {
        RxJavaPlugins.reset();
    }

    private Accounts.User user(String nickname, long balance) {
        Accounts.User user = server.accounts.addUser(String.format("188%08d", new Random().nextInt(100000000)),
                CryptoUtil.hashString("secret1"), nickname, 1);
        server.accounts.setBalance(user.user_id, balance);
        return user;
    }

    /** A restored session of a user with this balance; the peer online on both paths. */
    private void signedIn(long balance) throws InterruptedException {
        me = user("阿明", balance);
        UserInfo.MINE.user_id = me.user_id;
        UserInfo.MINE.user_no = me.user_no;
        UserInfo.MINE.nickname = me.nickname;
        UserInfo.MINE.avatar = me.avatar;
        UserInfo.MINE.credential = server.accounts.credentialFor(me);
        sig = server.relay.signalPeer(peer.user_id);
        im = server.relay.imPeer(peer.user_id);
        AccountStore.saveToken(RuntimeEnvironment.getApplication(), me.user_id, server.relay.issueSignalToken(me.user_id));
        launch();
        signallingDone();
        device.waitUntil(CallManager::isConnected);
    }

    private void signallingDone() throws InterruptedException {
        Object api = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(CallManager.class, "instance"), "rongTunnel"), "api");
        CountDownLatch done = new CountDownLatch(1);
        ReflectionHelpers.<Executor>getField(api, "worker").execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Calls the peer from its moment in the feed and the peer accepts; returns the channel. */
    private String callAccepted() throws Exception {
        device.tap("我的");
        device.tap("福利社");
        device.waitUntil(() -> device.find("今天天气真好") != null);
        device.tap("视频聊天");
        device.waitUntil(() -> device.top() instanceof CallActivity);
        String channel = sig.take("onInviteReceived", 3000).get("channel").getAsString();
        signallingDone();
        sig.send("accept", "channel", channel, "account", me.user_id);
        device.waitUntil(this::inCall);
        return channel;
    }

    private boolean inCall() {
        return device.top() instanceof CallActivity && ((CallActivity) device.top()).getSupportFragmentManager()
                .findFragmentById(R.id.call_fragment) instanceof ChatFragment;
    }

    private String text(int id) {
        return ((TextView) device.top().findViewById(id)).getText().toString();
    }

    private JsonObject post(Accounts.User from, String path, Map<String, String> body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("User-Agent", "test (credential:" + server.accounts.credentialFor(from) + ";)");
        connection.getOutputStream().write(new Gson().toJson(body).getBytes("UTF-8"));
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    /** A call event the peer's client sends to the server for this call. */
    private JsonObject peerEvent(int type, String channel, Accounts.User caller, Accounts.User callee) throws Exception {
        return post(peer, "/v1/call/heartbeat", CallApi.buildMessage(type,
                CallApi.buildCallParams(channel, caller.user_id, caller.user_no, callee.user_id, callee.user_no)));
    }

    private void pass(long seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        device.settle();
    }

    private long balance(Accounts.User user) {
        return server.accounts.user(user.user_id).total_balance;
    }

    @Test
    public void paidTimeStartsWithThePeerAndTheFee() throws Exception {
        signedIn(1000);
        String channel = callAccepted();
        SignalRelay.Peer rtc = server.relay.rtcPeer(channel, 0, true);
        device.waitUntil(() -> "30".equals(text(R.id.tv_call_fee)));
        System.out.println(device.texts());
        assertEquals("来聊ID：" + peer.user_no, text(R.id.tv_id));
        assertEquals("小桃", text(R.id.nickname));
        assertNotNull(rtc.take("onUserJoined", 3000));
        assertEquals(970, balance(me));
        pass(30);
        assertEquals("00:30", text(R.id.tv_time));
        pass(31);
        assertEquals("01:01", text(R.id.tv_time));
        assertEquals("45", text(R.id.tv_call_fee));
        device.waitUntil(() -> balance(me) == 955);
    }
}
