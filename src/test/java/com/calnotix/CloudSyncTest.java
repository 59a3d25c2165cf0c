/*
 * Drives the account book's cloud sync through the app's screens, against a stub server that holds
 * one copy and MD5 per user. Most tests start from changedBook: a user signs in, the first upload
 * runs, a local bill makes the book differ, and a relaunch shows the mismatch badge. sync then
 * picks the local or cloud side in SyncActivity. The tests compare the MD5 of the local
 * default.realm with the server's, and check which bills show and which toasts appear. The
 * server's cut and down flags make it fail on purpose; each test clears the flag it set in a
 * finally.
 */
package com.calnotix;

import android.support.v7.widget.RecyclerView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.main.AppStartup;
import com.calnotix.accounting.ui.SyncActivity;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.stubserver.Accounts;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Cloud sync of the account book: the first upload, the mismatch badge, SyncActivity's upload and
 * download, and their failures, against the server's copy of each user's book.
 */
public class CloudSyncTest extends AppTestBase {
    /**
     * The badge text the tests look for, both to see whether the mismatch is shown and to tap it.
     */
    private static final String BADGE = "本地数据与云端不一致，点击处理";
    /**
     * The toast after a failed upload or download, whatever the kind of failure.
     */
    private static final String FAILED = "服务器开小差了，请稍后重试";
    /**
     * The local book file; its bytes and MD5 are compared with the server's copy.
     */
    private final File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.realm");
    private Accounts.User user;

    /** Closes the app, so that its screens stop reacting to the next test's events. */
    private Accounts.User newUser(String mobile) {
        // Registers a user under this mobile with the hashed password "secret1", so the user can
        // also log in through the login screen.
        return server.accounts.addUser(mobile, CryptoUtil.hashString("secret1"), "同步者", 1);
    }

    private static String mobile() {
        // An 11-character mobile, such as "17700000042" when nextInt returns 42.
        return String.format("177%08d", new Random().nextInt(100000000));
    }

    /** A restored session of a registered user. */
    private void signIn() {
        // Writes the user's id, number and credential straight into UserInfo.MINE, so the next
        // launch starts signed in without the login screen.
        user = newUser(mobile());
        UserInfo.MINE.user_id = user.user_id;
        UserInfo.MINE.user_no = user.user_no;
        UserInfo.MINE.credential = server.accounts.credentialFor(user);
    }

    private String localMd5() throws Exception {
        // Hashes the whole file as it is on disk at this moment.
        return CryptoUtil.hashStream(new FileInputStream(book));
    }

    private void addBill(String amount) {
        // Opens the bill entry screen; the category grid's rows answer only to touch events, so
        // position 1 is hit with touch rather than tap.
        device.tap(R.id.account);
        RecyclerView grid = device.top().findViewById(R.id.rv);
        device.touch(grid.findViewHolderForAdapterPosition(1).itemView);
        // Taps one keypad key per character: "37" taps "3" and then "7", and the bill then lists
        // as "-37.00".
        for (char c : amount.toCharArray()) device.tap(String.valueOf(c));
        device.tap("完成");
    }

    private void exitApp() {
        // Two backs leave the app entirely; the assertion fails if the screen stack is not empty
        // after them.
        device.back();
        device.back();
        assertTrue(device.isEmpty());
    }

    /** A signed-in user whose book changed after the first sync, reopening the app: the badge shows. */
    private void changedBook() {
        signIn();
        launch();
        // The first upload after sign-in is done once the server has an MD5 for this user.
        device.waitUntil(() -> server.chargebook.md5(user.user_id) != null);
        addBill("37");
        // The badge does not show during the run that made the change.
        assertNull(device.find(BADGE));
        exitApp();
        launch();
        // Only after a relaunch does the app notice the mismatch and show the badge.
        device.waitUntil(() -> device.find(BADGE) != null);
    }

    /** Opens SyncActivity from the badge and confirms a side; the local one is checked at first. */
    private void sync(boolean cloud) {
        device.tap(BADGE);
        assertTrue(device.top() instanceof SyncActivity);
        // The local side is checked at first, so only the cloud side needs a tap.
        if (cloud) device.tap("使用云端数据");
        // Two confirmations follow before the sync starts.
        device.tap("确定");
        device.tap("确定");
    }

    @Test
    public void firstSyncAfterLoginUploadsTheBook() throws Exception {
        user = newUser(mobile());
        launch();
        device.tap("我的");
        device.tap("登录 / 注册");
        device.type(R.id.username, user.mobile);
        device.type(R.id.password, "secret1");
        device.tap(R.id.login);
        // Logs in through the UI rather than with signIn, so that the first sync after login is
        // what uploads the book.
        device.waitUntil(() -> server.chargebook.md5(user.user_id) != null);
        assertEquals(localMd5(), server.chargebook.md5(user.user_id));
        device.tap("账单");
        // After the upload the two books match, so the bill list shows no badge.
        assertNull(device.find(BADGE));
    }

    @Test
    public void uploadFromOneInstallDownloadIntoAnother() throws Exception {
        changedBook();
        sync(false);
        // Uploading the local book makes the cloud copy include the 37 bill.
        device.waitUntil(() -> toasted("同步成功"));
        assertNull(device.find(BADGE));
        assertEquals(localMd5(), server.chargebook.md5(user.user_id));
        assertNotNull(device.find("-37.00"));

        exitApp();
        // Deleting the book stands for a second install on the same account; the reset flag makes
        // the app's start-up run again on launch, since it is a static that outlives the exit.
        assertTrue(book.delete());
        AppStartup.initialized = false;
        launch();
        device.waitUntil(() -> device.find(BADGE) != null);
        // The empty new book differs from the cloud copy, so the badge shows and the 37 bill does
        // not.
        assertNull(device.find("-37.00"));
        sync(true);
        device.waitUntil(() -> toasted("同步完成"));
        assertNull(device.find(BADGE));
        assertNotNull(device.find("-37.00"));
        assertEquals(server.chargebook.md5(user.user_id), localMd5());
    }

    @Test
    public void downloadClosesThenReopensTheBook() throws Exception {
        changedBook();
        List<String> events = new ArrayList<>();
        // Records the simple class names of events posted during the download; the subscription is
        // disposed in finally so it cannot collect events from later tests.
        Disposable bus = EventBus.observe().subscribe(e -> events.add(e.getClass().getSimpleName()));
        try {
            sync(true);
            device.waitUntil(() -> toasted("同步完成"));
        } finally {
            bus.dispose();
        }
        // The download must close the open book, restart it and only then report success.
        assertEquals(Arrays.asList("CloseRealm", "RestartRealm", "SyncSuccess"), events);
        // The cloud copy is from the first upload, before the 37 bill, so the download removes
        // that bill.
        assertNull(device.find("-37.00"));
        addBill("5");
        assertNotNull(device.find("-5.00"));
        String saved = new String(Files.readAllBytes(book.toPath()), "UTF-8");
        // A new bill lands in the downloaded file: the saved text holds money 5.0 and no longer
        // 37.0.
        assertTrue(saved.contains("\"money\":5.0") && !saved.contains("\"money\":37.0"));
    }

    @Test
    public void serverDownOrABrokenDownloadLeavesBothBooksAndTheBadge() throws Exception {
        changedBook();
        byte[] local = Files.readAllBytes(book.toPath());
        String remote = server.chargebook.md5(user.user_id);
        // cut makes the download break partway; the local book must stay byte for byte the same.
        server.chargebook.cut = true;
        try {
            sync(true);
            device.waitUntil(() -> FAILED.equals(lastToast()));
            assertTrue(device.top() instanceof SyncActivity);
            assertArrayEquals(local, Files.readAllBytes(book.toPath()));
        } finally {
            server.chargebook.cut = false;
        }

        server.chargebook.down = true;
        try {
            // Clears the toasts from the first failure, so the next wait needs a new FAILED toast.
            ShadowToast.reset();
            // Cloud is still selected in SyncActivity, so two confirmations retry the download,
            // this time with the server down.
            device.tap("确定");
            device.tap("确定");
            device.waitUntil(() -> FAILED.equals(lastToast()));
            assertTrue(device.top() instanceof SyncActivity);
            assertArrayEquals(local, Files.readAllBytes(book.toPath()));

            // The upload fails with the same text, so the wait counts toasts instead of comparing
            // lastToast.
            int toasts = ShadowToast.shownToastCount();
            device.tap("使用本地数据");
            device.tap("确定");
            device.tap("确定");
            device.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(FAILED, lastToast());
            // The failed upload leaves the server's copy as it was.
            assertEquals(remote, server.chargebook.md5(user.user_id));
        } finally {
            server.chargebook.down = false;
        }
        // Leaving SyncActivity shows the badge and the local 37 bill still in place.
        device.back();
        assertNotNull(device.find(BADGE));
        assertNotNull(device.find("-37.00"));
    }
}
