/*
 * Runs every app test under Robolectric with one shared StubServer, whose url is handed to the app
 * through HttpManager's server property, and resets the process-wide statics before each test so
 * that every test starts as a new process would. freshInstall runs before each test, launch then
 * grants the permissions and drives Device up to the main screen, and closeApp finishes every
 * activity still open afterwards. restoreSession writes a server user into UserInfo.MINE before
 * launch, and the toast helpers read what Robolectric recorded.
 */
package com.calnotix;

import android.Manifest;

import com.calnotix.accounting.main.AppStartup;
import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.core.LocationCache;
import com.calnotix.callkit.core.LocationTracker;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.stubserver.Accounts;
import com.calnotix.stubserver.StubServer;
import com.facebook.soloader.SoLoader;
import com.umeng.analytics.MobclickAgent;

import io.rong.imlib.RongIMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric against one server stand-in for the whole run (the app's API classes
 * keep the host they were made with). Each test starts from a fresh install: new files and
 * preferences, the process-wide flags reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected Device device;

    @Before
    public void freshInstall() throws IOException {
        // Only the first test starts the server. Port 0 lets it take any free port, and the url
        // read back from it is what the app is pointed at.
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty(HttpManager.SERVER_PROPERTY, server.url());
        }
        SoLoader.setInTestMode();
        // What a new process starts from: the app's and the kit's statics as the code sets them.
        CallManager.logout();
        RongIMClient.getInstance().logout();
        ReflectionHelpers.setStaticField(CallManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EventLogger.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationTracker.class, "worker", null);
        LocationCache.signalToken = null;
        newProcess();
        // MINE is replaced rather than edited, so ids or a credential set by restoreSession in the
        // previous test do not carry over.
        UserInfo.MINE = new UserInfo();
        MobclickAgent.reset();
        device = new Device();
    }

    /** What a new process starts from: the kit's flags as the code initializes them. */
    protected static void newProcess() {
        AppStartup.initialized = false;
        HttpManager.setBaseUrlIndex(0);
        LocationCache.strictPolicy = false;
        LocationCache.domainPending = true;
    }

    /** Closes what the test left open, so that no screen of it reacts to the next test's events. */
    @After
    public void closeApp() {
        // The top activity is finished and the device settled before the next one is taken, so
        // each finish runs through first. The loop ends only when Device holds no activity.
        while (!device.isEmpty()) {
            device.top().finish();
            device.settle();
        }
    }

    /** The permissions the app asks for, granted before it starts. */
    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Starts the app from its launcher with the permissions granted, up to the main screen. */
    protected void launch() {
        grantPermissions();
        device.launch();
    }

    /** Signs this server user in as a session the app restored: its ids, nickname and credential. */
    protected static Accounts.User restoreSession(Accounts.User user) {
        // Only these four fields are set. The credential comes from the server's own account
        // records, so requests the app makes for this user carry one that the server accepts.
        UserInfo.MINE.user_id = user.user_id;
        UserInfo.MINE.user_no = user.user_no;
        UserInfo.MINE.nickname = user.nickname;
        UserInfo.MINE.credential = server.accounts.credentialFor(user);
        return user;
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }
}
