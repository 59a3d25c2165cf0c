/*
 * Builds the shared setup for the video call tests on top of AppTestBase's server and device. Each
 * test's @Before resets the feed, registers the host as the peer and gives it a balance. It also
 * routes RxJava's computation scheduler to a TestScheduler, so the call timers move only when a
 * test advances clock. A test then calls signedIn to start the app as a fresh user and to bring
 * the peer online through the relay. To play the peer's client, it calls callEvent to get a
 * channel from the server and then invite to ring the app over signalling; invite needs the extra
 * that callEvent stores.
 */
package com.calnotix;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallActivity;
import com.calnotix.callkit.call.CallApi;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.call.bean.PeerInfo;
import com.calnotix.callkit.call.ui.ChatFragment;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.stubserver.Accounts;
import com.calnotix.stubserver.SignalRelay;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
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

import static org.junit.Assert.assertTrue;

/**
 * What the video call tests share: the other party, a host (小桃) with a moment in the feed, played
 * through the relay's in-process peers; the app's user as a restored session; the call timers on a
 * TestScheduler set as RxJava's computation scheduler; and the call events a peer's client sends.
 */
public abstract class CallTestBase extends AppTestBase {
    /**
     * Stands in for RxJava's computation scheduler from setUpCalls on, so timers that run there
     * fire only when a test calls clock.advanceTimeBy.
     */
    protected final TestScheduler clock = new TestScheduler();
    /**
     * me is set by signedIn and stays null until then; peer is the host registered before each
     * test.
     */
    protected Accounts.User me, peer;
    /**
     * The peer's two connections through the relay, signalling and IM, opened by signedIn; invite
     * takes either one as the path for the invite.
     */
    protected SignalRelay.Peer sig, im;
    /** The caller's PeerInfo JSON of the last callEvent, as its invites carry it. */
    protected String extra;

    /** The call system's state lives across tests: the kit of an earlier test signs out and goes. */
    @Before
    public void setUpCalls() {
        // Installed before anything is launched, so every computation-scheduler timer the call
        // code creates in this test lands on clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        // Robolectric's media player needs info registered for each data source it is given; both
        // sounds get a 1000 ms duration and no preparation delay, keyed by the same URI that raw
        // builds.
        ShadowMediaPlayer.addMediaInfo(raw("call_wait"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(raw("default1"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Emptied first so that hosts and moments from earlier tests don't show up in this test's
        // feed.
        server.feed.clear();
        peer = server.feed.addHost("小桃", 2, 0, 30);
        server.feed.post(peer, "今天天气真好", 0, 0, false);
        // The peer needs a balance of its own as well as the user of signedIn.
        server.accounts.setBalance(peer.user_id, 1000);
    }

    @After
    public void resetSchedulers() {
        // Without this reset, the handler that returns clock would stay installed for later test
        // classes that expect real timers.
        RxJavaPlugins.reset();
    }

    protected Accounts.User user(String nickname, long balance) {
        // Makes an 11-character mobile of a fixed prefix and eight zero-padded random digits:
        // nextInt returning 42 gives "18800000042". The password goes in hashed with the same
        // hashString the app uses.
        Accounts.User user = server.accounts.addUser(String.format("188%08d", new Random().nextInt(100000000)),
                CryptoUtil.hashString("secret1"), nickname, 1);
        server.accounts.setBalance(user.user_id, balance);
        return user;
    }

    /** A restored session of a user with this balance; the peer online on both paths. */
    protected void signedIn(long balance) throws InterruptedException {
        // The session is restored before launch, so the app starts signed in as this user without
        // the login screen; the avatar is copied to UserInfo.MINE by hand.
        me = restoreSession(user("阿明", balance));
        UserInfo.MINE.avatar = me.avatar;
        sig = server.relay.signalPeer(peer.user_id);
        im = server.relay.imPeer(peer.user_id);
        // A relay-issued signalling token is saved under the user before launch, so the kit's
        // login at start-up has a token the relay accepts.
        AccountStore.saveToken(RuntimeEnvironment.getApplication(), me.user_id, server.relay.issueSignalToken(me.user_id));
        launch();
        // Launch queues logins on the signalling worker; isConnected is checked only after they
        // have run.
        signallingDone();
        device.waitUntil(CallManager::isConnected);
    }

    /**
     * Waits until the kit's signalling thread has done what it was given: at the start both
     * SdkHelper.init and the tracker's return to the foreground log in, and an invite is followed
     * by joining the channel.
     */
    protected void signallingDone() throws InterruptedException {
        // Reaches the worker executor through private fields by name: CallManager's static
        // instance, then its signalling field, then that field's api. A rename of any of these
        // breaks every call test.
        Object api = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(CallManager.class, "instance"), "agoraSignal"), "api");
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens only when the worker reaches this task, which is queued behind the work
        // it already had; assertTrue fails if that takes more than 10 seconds.
        ReflectionHelpers.<Executor>getField(api, "worker").execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    protected static DataSource raw(String name) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/" + name));
    }

    /** The call screen's fragment; null when the call screen is not in front. */
    protected Fragment fragment() {
        // Looks up whatever fragment fills call_fragment on the front CallActivity; another screen
        // in front gives null.
        return device.top() instanceof CallActivity ? ((CallActivity) device.top()).getSupportFragmentManager()
                .findFragmentById(R.id.call_fragment) : null;
    }

    protected boolean inCall() {
        // instanceof is false on null, so this is also false when no call screen is showing.
        return fragment() instanceof ChatFragment;
    }

    /** A request to the server as a client holding this credential sends it. */
    protected static JsonObject post(String credential, String path, Map<String, String> body) throws Exception {
        // Opens a plain HTTP connection to the stub server, outside the app's own client.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The stub server takes the credential from inside the User-Agent header, in the form test
        // (credential:X;).
        connection.setRequestProperty("User-Agent", "test (credential:" + credential + ";)");
        connection.getOutputStream().write(new Gson().toJson(body).getBytes("UTF-8"));
        // The reply must be a JSON object; a failing status makes getInputStream throw rather than
        // return a body.
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    /** The caller's client starts a call to the app at the server (event 101); returns the channel. */
    protected String callEvent(Accounts.User caller) throws Exception {
        // Uses me, so signedIn must run first; the message type is 101, and the call params name
        // the caller first and the app's user as the callee, with an empty first argument.
        JsonObject reply = post(server.accounts.credentialFor(caller), "/v1/call/heartbeat", CallApi.buildMessage(101,
                CallApi.buildCallParams("", caller.user_id, caller.user_no, me.user_id, me.user_no)));
        // The reply's data.result is an encrypted string; once decrypted, its inner result object
        // carries targetChannelKey and channelName.
        JsonObject result = JsonParser.parseString(CryptoUtil.decrypt(reply.getAsJsonObject("data").get("result")
                .getAsString())).getAsJsonObject().getAsJsonObject("result");
        // The PeerInfo describes the caller with the channel key from the reply; invite sends it
        // along as extra.
        PeerInfo info = new PeerInfo(caller.user_id, caller.user_no, caller.nickname, caller.avatar,
                result.get("targetChannelKey").getAsString(), 0, caller.gender);
        info.callType = "NORMAL";
        // Kept in a field because the invite has to carry the same JSON.
        extra = JsonUtil.toJson(info);
        return result.get("channelName").getAsString();
    }

    /** The caller joins the channel and invites the app over signalling. */
    protected void invite(SignalRelay.Peer via, String channel) {
        // The caller joins the channel first, so it is already in it when the app answers the
        // invite and joins too.
        via.send("join", "channel", channel);
        via.send("invite", "channel", channel, "account", me.user_id, "extra", extra);
    }
}
