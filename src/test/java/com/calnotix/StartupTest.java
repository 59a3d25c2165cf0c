/*
 * Launches the app from a clean state and follows the startup path. The splash's consent prompt
 * gates AppStartup.init, which sets the static AppStartup.initialized flag and seeds
 * default.realm; MainActivity then hosts tab fragments found by tag. The version check runs
 * against releases the tests publish on the server, and tests that publish a newer one republish
 * 1.0.0 in finally so later tests see no update.
 */
package com.calnotix;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calnotix.accounting.main.AppStartup;
import com.calnotix.accounting.main.MainActivity;
import com.calnotix.accounting.main.MainFragment;
import com.calnotix.accounting.main.SplashActivity;
import com.calnotix.accounting.ui.MineFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the permission gate, one-time init, the splash, the main shell and the version check.
 */
public class StartupTest extends AppTestBase {

    @Test
    public void firstStartAsksThenOpensTheMainScreen() {
        // device.launch starts at the splash, while the inherited launch used further down arrives
        // at MainActivity.
        device.launch();
        assertTrue(device.top() instanceof SplashActivity);
        assertNotNull(device.find("同意"));
        device.tap("同意");
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(AppStartup.initialized);
        // Agreeing runs init, which seeds the book database the main screen lists as 默认账本.
        assertTrue(new File(device.top().getFilesDir(), "default.realm").exists());
        assertTrue(device.texts().contains("默认账本"));
    }

    @Test
    public void refusingThePermissionsClosesThePage() {
        device.launch();
        device.tap("拒绝");
        // Refusing closes everything without running init; agreeing while the system permissions
        // are denied ends the same way.
        assertTrue(device.isEmpty());
        assertFalse(AppStartup.initialized);

        device.grantPermissions = false;
        device.launch();
        device.tap("同意");
        assertTrue(device.isEmpty());
        assertFalse(AppStartup.initialized);
    }

    @Test
    public void initRunsOnceAndKeepsTheUsersBook() throws Exception {
        launch();
        File book = new File(device.top().getFilesDir(), "default.realm");
        long seeded = book.length();
        assertTrue(seeded > 0);
        // The seeded file is overwritten with a known body. init must leave it alone both while
        // initialized is set and after the flag is cleared, so seeding never replaces an existing
        // book.
        java.nio.file.Files.write(book.toPath(), "{\"version\":0,\"classes\":{}}".getBytes());
        AppStartup.init(device.top());
        AppStartup.initialized = false;
        AppStartup.init(device.top());
        assertEquals("{\"version\":0,\"classes\":{}}", new String(java.nio.file.Files.readAllBytes(book.toPath())));
    }

    @Test
    public void tabsSwitchAndSurviveRecreation() {
        launch();
        MainActivity main = (MainActivity) device.top();
        // Fragments are looked up by the tags the shell gives them; recreation must bring back the
        // selected 我的 tab rather than reset to home.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("fragment:main");
        assertTrue(home instanceof MainFragment && home.isVisible());
        device.tap("我的");
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag("fragment:local");
        assertTrue(mine instanceof MineFragment && mine.isVisible());
        assertFalse(home.isVisible());
        assertNotNull(device.find("登录 / 注册"));

        MainActivity again = (MainActivity) device.recreate();
        assertTrue(again != main);
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("fragment:local").isVisible());

        device.tap("账单");
        assertTrue(again.getSupportFragmentManager().findFragmentByTag("fragment:main").isVisible());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        launch();
        // The first back only toasts; a second one within the window closes the app.
        device.back();
        assertEquals("再按一次退出", lastToast());
        assertFalse(device.isEmpty());
        device.back();
        assertTrue(device.isEmpty());
    }

    @Test
    public void newerVersionIsOfferedOnceADay() {
        server.releases.publish("9.0.0", "修复了一些问题", server.url() + "/static/download.html", false);
        try {
            launch();
            device.waitUntil(() -> device.find("发现新版本") != null);
            assertNotNull(device.find("以后再说"));
            device.tap("立即更新");
            // 立即更新 hands the download URL to an external ACTION_VIEW intent.
            assertEquals(Intent.ACTION_VIEW, device.external.get(0).getAction());
            assertEquals(server.url() + "/static/download.html", device.external.get(0).getDataString());

            ShadowDialog.reset();
            // A second automatic check on the same day must show nothing. With no dialog to wait
            // for, the looper is settled for a real second so that a late reply would have shown.
            AppStartup.checkVersion(device.top(), false);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) device.settle();
            assertNull(device.find("发现新版本"));
        } finally {
            // Restores the server's release to 1.0.0 for the tests that follow.
            server.releases.publish("1.0.0", "", "", false);
        }
    }

    @Test
    public void forcedUpdateCannotBeDismissed() {
        server.releases.publish("9.1.0", "必须更新", server.url() + "/static/download.html", true);
        try {
            launch();
            device.waitUntil(() -> device.find("版本更新") != null);
            assertNotNull(device.find("必须更新"));
            // Back does not dismiss a forced update; only 退出 closes it, and that closes the app.
            device.back();
            assertNotNull(device.find("版本更新"));
            device.tap("退出");
            assertTrue(device.isEmpty());
        } finally {
            server.releases.publish("1.0.0", "", "", false);
        }
    }

    @Test
    public void noNewerVersionShowsNothingOrSaysSoWhenAsked() {
        launch();
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) device.settle();
        assertNull(device.find("发现新版本"));
        // Passing true asks for feedback, so the same no-update result is told in a toast.
        AppStartup.checkVersion(device.top(), true);
        device.waitUntil(() -> toasted("已经是最新版本"));
    }
}
