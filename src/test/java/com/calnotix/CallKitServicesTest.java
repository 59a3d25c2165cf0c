/*
 * Checks the call kit's background services inside the running app: which activity is in front,
 * the domain policy fetched from the server and kept in AccountStore, location requests and fixes,
 * the on-disk event queue and its upload, the embedded web page and the alert screen. Time moves
 * through pass, which advances the system clock and drains the main looper and the kit's location
 * looper. passUntil repeats that in five-second steps until a condition holds. The server's
 * service settings and the process flags are reset after every test, so one test's domain or log
 * refusal never reaches the next.
 */
package com.calnotix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.calnotix.accounting.auth.LoginActivity;
import com.calnotix.accounting.main.MainActivity;
import com.calnotix.accounting.main.SettingsActivity;
import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.callkit.base.AlertActivity;
import com.calnotix.callkit.base.WebEmbedActivity;
import com.calnotix.callkit.bean.event.KickOffEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.core.ActivityTracker;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.core.LocationCache;
import com.calnotix.callkit.feed.UserFeedActivity;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.stubserver.Accounts;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call kit's services that SdkHelper.init starts: activity tracking and the domain policy,
 * location, the event log and its upload queue, the in-app web page, the kick-off and blacklist
 * alerts, and the network check.
 */
public class CallKitServicesTest extends AppTestBase {

    /**
     * In JUnit this runs before the base class's closeApp. It puts the server back on domain 0
     * with logs accepted, then resets the flags.
     */
    @After
    public void serverDefaults() {
        server.services.setDomain(0);
        server.services.setLogAccepted(true);
        newProcess();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private Accounts.User signIn() {
        // Adds a new server user and makes it the app's restored session.
        return restoreSession(server.accounts.addUser(null, "", "看客", 1));
    }

    /** Lets the clock run five seconds at a time (the kit's own threads too) until the condition holds. */
    private void passUntil(BooleanSupplier condition) {
        device.waitUntil(() -> {
            // The condition is checked first, so one that already holds costs no time.
            if (condition.getAsBoolean()) return true;
            pass(Duration.ofSeconds(5));
            return false;
        });
    }

    private void pass(Duration time) {
        // advanceBy moves the clock that delayed messages are compared with, so idling afterwards
        // runs everything now due.
        ShadowSystemClock.advanceBy(time);
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Besides the main looper, only a live looper whose thread is named thread:location is
            // drained.
            if (looper.getThread().getName().equals("thread:location") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        device.settle();
    }

    private void settleFor(long ms) {
        // This waits in wall-clock time, settling repeatedly so that work on real threads can
        // happen. pass moves the fake clock instead.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) device.settle();
    }

    private static boolean uploaded(String event) {
        // Looks for the name in the event field of each event the server kept.
        return server.services.events().stream().anyMatch(e -> e.get("event").getAsString().equals(event));
    }

    @Test
    public void trackerFollowsTheFrontActivityTheDomainPolicyAndTheReturnToTheApp() {
        Accounts.User me = signIn();
        // Saves a signal token that the relay issued for this user, so the app has one to connect
        // with.
        AccountStore.saveToken(app(), me.user_id, server.relay.issueSignalToken(me.user_id));
        // With domain policy 1 and a host, launch must switch the base url index to 1 and connect
        // the call client.
        server.services.setDomain(1, "127.0.0.1");
        launch();
        device.waitUntil(() -> HttpManager.getBaseUrlIndex() == 1 && CallManager.isConnected());
        assertEquals(1, AccountStore.getDomainPolicy(app()));
        assertSame(device.top(), ActivityTracker.getInstance().getCurrentActivity());
        device.tap("我的");
        device.tap(com.calnotix.accounting.R.id.settings);
        assertTrue(ActivityTracker.getInstance().getCurrentActivity() instanceof SettingsActivity);
        device.back();
        assertTrue(ActivityTracker.getInstance().getCurrentActivity() instanceof MainActivity);

        // The relay signals a peer and the client drops. A 300 ms real-time wait at home must not
        // reconnect it, but reopening the app must.
        server.relay.signalPeer(me.user_id);
        device.waitUntil(() -> !CallManager.isConnected());
        device.home();
        settleFor(300);
        assertFalse(CallManager.isConnected());
        device.reopen();
        device.waitUntil(CallManager::isConnected);
    }

    @Test
    public void domainPolicyIsKeptAcrossStartsAndAStrictOneEndsTheAsking() {
        server.services.setDomain(1, "127.0.0.1");
        launch();
        device.waitUntil(() -> HttpManager.getBaseUrlIndex() == 1);
        // A policy that is not strict clears the pending flag.
        assertFalse(LocationCache.domainPending);
        assertFalse(LocationCache.strictPolicy);

        // On the second start the server offers 0 with no host. The app asks exactly once more,
        // keeps index 1 and marks the domain pending again.
        int asked = server.services.domainRequests();
        server.services.setDomain(0);
        newProcess();
        device.launch();
        device.waitUntil(() -> server.services.domainRequests() == asked + 1);
        settleFor(300);
        assertEquals(1, HttpManager.getBaseUrlIndex());
        assertTrue(LocationCache.domainPending);

        // 0 with a host is strict: the index returns to 0, and the stored policy is 0 with state
        // 2.
        server.services.setDomain(0, "127.0.0.1");
        newProcess();
        device.launch();
        device.waitUntil(() -> LocationCache.strictPolicy);
        assertEquals(0, HttpManager.getBaseUrlIndex());
        assertEquals(0, AccountStore.getDomainPolicy(app()));
        assertEquals(2, AccountStore.getDomainState(app()));

        // After the strict answer the count stays at asked + 2, so the fourth start makes no
        // request and stays on index 0 even though the server now offers 1.
        server.services.setDomain(1, "127.0.0.1");
        newProcess();
        device.launch();
        settleFor(300);
        assertEquals(asked + 2, server.services.domainRequests());
        assertEquals(0, HttpManager.getBaseUrlIndex());
    }

    private static LocationManager locations() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<?> passiveRequests() {
        // The kit's location registration shows up as legacy requests on the passive provider.
        return shadowOf(locations()).getLegacyLocationRequests(LocationManager.PASSIVE_PROVIDER);
    }

    @Test
    public void locationFixesGoToTheCacheAndTheStore() {
        // Fine location is granted before launch, so the passive request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        device.waitUntil(() -> !passiveRequests().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(locations()).simulateLocation(fix);
        // Waits on the stored longitude, then checks the stored latitude and both cached values.
        device.waitUntil(() -> AccountStore.getLongitude(app()) == 121.47);
        assertEquals(31.23, AccountStore.getLatitude(app()), 0);
        assertEquals(31.23, LocationCache.latitude, 0);
        assertEquals(121.47, LocationCache.longitude, 0);
    }

    @Test
    public void locationWaitsForPermissionAndAProviderAndAsksAgainWhenOneGoesOff() {
        launch();
        // Runs whatever is due while no location permission is granted.
        pass(Duration.ZERO);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission is granted but GPS is off, so five minutes pass with no request.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pass(Duration.ofMinutes(5));
        assertTrue(passiveRequests().isEmpty());
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once GPS is on, no request comes at 299 seconds and one comes at 300.
        pass(Duration.ofSeconds(299));
        assertTrue(passiveRequests().isEmpty());
        pass(Duration.ofSeconds(1));
        assertEquals(1, passiveRequests().size());

        Object first = passiveRequests().get(0);
        shadowOf(locations()).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).get(0)
                .onProviderDisabled(LocationManager.PASSIVE_PROVIDER);
        pass(Duration.ofSeconds(9));
        assertSame(first, passiveRequests().get(0));
        pass(Duration.ofSeconds(1));
        assertNotSame(first, passiveRequests().get(0));
    }

    @Test
    public void listEventsGoToUmengAndThroughTheQueueToTheServer() {
        signIn();
        Accounts.User host = server.accounts.addUser(null, "", "小桃", 2);
        launch();
        device.start(new Intent(app(), UserFeedActivity.class).putExtra("user_id", host.user_id)
                .putExtra("user_no", host.user_no).putExtra("nickname", host.nickname).putExtra("avatar", ""));
        device.tap("动态");
        device.tap("动态");
        // The list event reaches the analytics records at once and is written to the event
        // directory before any upload.
        assertTrue(MobclickAgent.records().stream().anyMatch(r -> r.name.equals("sdk_user_ptrd")));
        File queue = new File(app().getFilesDir(), "event");
        assertTrue(queue.list().length > 0);
        // The upload empties the queue.
        passUntil(() -> uploaded("sdk_user_ptrd") && queue.list().length == 0);
    }

    @Test
    public void eventsStayQueuedWhileOfflineOrRefusedUntilTheServerTakesThem() {
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network and logs refused, the queued event stays put and ten seconds
        // bring no log request.
        shadowOf(network).setActiveNetworkInfo(null);
        server.services.setLogAccepted(false);
        launch();
        int sent = server.services.logRequests();
        EventLogger.logEvent("sdk_test", "count", 2);
        File queue = new File(app().getFilesDir(), "event");
        assertEquals(1, queue.list().length);
        for (int i = 0; i < 10; i++) pass(Duration.ofSeconds(1));
        assertEquals(sent, server.services.logRequests());

        shadowOf(network).setActiveNetworkInfo(online);
        // When the network returns the app tries again, but a refused log does not count as
        // uploaded.
        passUntil(() -> server.services.logRequests() > sent);
        assertFalse(uploaded("sdk_test"));
        server.services.setLogAccepted(true);
        // Once the log is accepted, the queue empties and the last event keeps its count parameter
        // of 2.
        passUntil(() -> uploaded("sdk_test") && queue.list().length == 0);
        JsonObject event = server.services.events().get(server.services.events().size() - 1);
        assertEquals(2, event.getAsJsonObject("param").get("count").getAsInt());
    }

    /** The device's web engine: it loads pages from the server and reports them as a WebView does. */
    @Implements(WebView.class)
    public static class WebEngine extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, which is passed back to its clients.
         */
        @RealObject
        WebView view;
        /**
         * Starts empty so that tapLink's failure message has text even before any load.
         */
        String html = "";
        String title;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // The fetch is posted to the main looper, so the load completes on the next idle. The
            // clients then hear of progress 100, the title and the finished page, in that order.
            new Handler(Looper.getMainLooper()).post(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                Matcher m = Pattern.compile("<title>(.*)</title>").matcher(html);
                // Falls back to the url when the page has no title tag.
                title = m.find() ? m.group(1) : url;
                getWebChromeClient().onProgressChanged(view, 100);
                getWebChromeClient().onReceivedTitle(view, title);
                getWebViewClient().onPageFinished(view, url);
            });
        }

        @Implementation
        protected String getTitle() {
            return title;
        }

        void tapLink(String text) {
            // Finds the link by its exact text, quoted so that its characters are not read as a
            // regex, and hands its href to the WebViewClient as a navigation.
            Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
            assertTrue(html, m.find());
            getWebViewClient().shouldOverrideUrlLoading(view, m.group(1));
        }
    }

    @Test
    @Config(shadows = WebEngine.class)
    public void rechargePageShowsInTheAppKeepsItsLinksAndStaysUnpaid() {
        Accounts.User me = signIn();
        launch();
        // Recharge is dispatched from the main screen. It must open WebEmbedActivity and log its
        // pageStart to analytics.
        CallActions.dispatchRecharge(device.top());
        device.settle();
        assertTrue(device.top() instanceof WebEmbedActivity);
        assertTrue(MobclickAgent.records().toString().contains("pageStart WebEmbedActivity"));
        WebEngine page = Shadow.extract(device.top().findViewById(R.id.wb_embed_details));
        assertNotNull(device.find("充值"));
        assertTrue(page.html.contains("余额：0"));
        View bar = device.top().findViewById(R.id.pbar_detail_progressbar);
        // One second lets the progress bar hide after the load reaches 100.
        pass(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());

        page.tapLink("支付宝支付");
        device.settle();
        // The payment link leaves the app as a VIEW intent. The 60 link loads inside the page,
        // which reports the order as unpaid and leaves the balance at 0.
        assertTrue(device.external.get(0).getDataString().startsWith("alipays:"));
        assertEquals(Intent.ACTION_VIEW, device.external.get(0).getAction());
        page.tapLink("充值 60");
        device.settle();
        assertTrue(page.html.contains("订单未支付"));
        assertTrue(page.getLastLoadedUrl().endsWith("&amount=60"));
        assertEquals(0, server.accounts.user(me.user_id).total_balance);

        device.back();
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void kickOffAlertLogsOutAndOffersToSignInAgain() {
        signIn();
        launch();
        List<Object> posted = new ArrayList<>();
        // Subscribes before the alert starts, and disposes in finally so that later events do not
        // collect in this list.
        Disposable bus = EventBus.observe().subscribe(posted::add);
        try {
            device.start(new Intent(app(), AlertActivity.class));
            assertTrue(posted.get(0) instanceof KickOffEvent);
        } finally {
            bus.dispose();
        }
        // The alert has logged the user out. Back does not leave it but shows the offline dialog,
        // whose button opens sign-in.
        assertTrue(UserInfo.MINE.isGuest());
        assertNotNull(device.find("你的账号已在其他设备登录，如非本人操作，请重新登录"));
        device.back();
        assertNotNull(device.find("下线通知"));
        device.tap("重新登录");
        assertTrue(device.top() instanceof LoginActivity);
    }

    @Test
    public void blacklistAlertShowsTheGivenReasonOrItsOwn() {
        launch();
        // page_id 5 with a description shows that description under the heading. Without one, the
        // screen shows its own text.
        device.start(new Intent(app(), AlertActivity.class).putExtra("page_id", 5).putExtra("description", "多次被举报"));
        assertNotNull(device.find("账号受限"));
        assertNotNull(device.find("多次被举报"));
        device.tap(app().getString(android.R.string.ok));
        assertTrue(device.top() instanceof MainActivity);

        device.start(new Intent(app(), AlertActivity.class).putExtra("page_id", 5));
        assertNotNull(device.find("你的账号因违反使用规范，已被限制使用视频聊天"));
        device.tap(app().getString(android.R.string.cancel));
        assertTrue(device.top() instanceof MainActivity);
    }
}
