package com.calnotix;

import android.Manifest;

import com.calnotix.accounting.main.AppStartup;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.stubserver.StubServer;
import com.facebook.soloader.SoLoader;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty(HttpManager.SERVER_PROPERTY, server.url());
        }
        SoLoader.setInTestMode();
        AppStartup.initialized = false;
        UserInfo.MINE = new UserInfo();
        MobclickAgent.reset();
        device = new Device();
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

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }
}
