/*
 * Drives the app's account screens end to end through the inherited device driver, against the
 * server stub, whose accounts and media stores the assertions read back. The helpers build on each
 * other: openLogin reaches the login page from 我的, logIn fills it in and submits it, signedIn
 * waits for success, and code requests a verification code and reads it back from the stub.
 * Pictures come from jpeg, which writes a real JPEG where the app's picker, camera or crop request
 * expects its result, and device.answer then returns as that app would. Tests share server state,
 * so each one uses a fresh mobile number.
 */
package com.calnotix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calnotix.accounting.R;
import com.calnotix.accounting.auth.LoginActivity;
import com.calnotix.accounting.bean.City;
import com.calnotix.accounting.http.ApiHelper;
import com.calnotix.accounting.main.MainActivity;
import com.calnotix.accounting.main.SettingsActivity;
import com.calnotix.accounting.prefs.AuthPrefs;
import com.calnotix.accounting.ui.FuliActivity;
import com.calnotix.accounting.ui.SelectCityActivity;
import com.calnotix.accounting.ui.VersionActivity;
import com.calnotix.callkit.bean.event.UserInfoEvent;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.stubserver.Accounts;
import com.calnotix.stubserver.StubServer;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Accounts: sign-in, register, reset password, the profile with avatar and city, 我的 and Settings.
 */
public class AccountsTest extends AppTestBase {
    /**
     * Shared by every test in the run, so each call to mobile gives a number that no earlier test
     * used and stub accounts never collide.
     */
    private static int nextMobile = 0;

    private static String mobile() {
        // Example: the first call gives 13700000001 and the second gives 13700000002.
        return String.format("1370%07d", ++nextMobile);
    }

    private Accounts.User user(String mobile, String pwd, String nickname) {
        // The stub stores CryptoUtil.hashString of the password rather than the password itself;
        // users made here with 1 show as 男 in editTheProfileFromMine.
        return server.accounts.addUser(mobile, CryptoUtil.hashString(pwd), nickname, 1);
    }

    private void openLogin() {
        launch();
        device.tap("我的");
        device.tap("登录 / 注册");
    }

    private void logIn(String mobile, String pwd) {
        device.type(R.id.username, mobile);
        device.type(R.id.password, pwd);
        // Cleared before the tap so that toasted and lastToast see only what this attempt shows.
        ShadowToast.reset();
        device.tap(R.id.login);
    }

    private void signedIn(Accounts.User user, String pwd) {
        openLogin();
        logIn(user.mobile, pwd);
        // Only the success toast proves the sign-in has finished, and later steps need the
        // signed-in main page.
        device.waitUntil(() -> toasted("登录成功"));
    }

    private String code(String mobile, boolean check) {
        device.type(R.id.username, mobile);
        device.tap("获取验证码");
        device.waitUntil(() -> toasted("发送成功"));
        // Reads the code the stub sent, so the test types the same code a user would receive.
        return server.accounts.lastCode(mobile, check);
    }

    /** Registers through 登录 → 注册账号, up to the profile page. */
    private void registered(String mobile) {
        openLogin();
        device.tap("注册账号");
        device.type(R.id.code, code(mobile, true));
        device.type(R.id.password, "pass1234");
        device.tap("立即注册");
        // The 提交 button only exists on the profile page, which is where this helper ends.
        device.waitUntil(() -> device.find("提交") != null);
    }

    private static File jpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as a real JPEG so the app reads an actual image from the picker or camera
            // result.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File output(Intent intent) {
        // The app names, through EXTRA_OUTPUT, the file the external app must write; its path is
        // where the test writes.
        return new File(((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** Plays the crop app on the last picture, then waits for the upload; returns the cropped file. */
    private File cropAndUpload(int color) throws Exception {
        // The crop request is the most recent intent the app has sent out.
        Intent crop = device.external.get(device.external.size() - 1);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(256, crop.getIntExtra("outputX", 0));
        // Writes the crop result at the path the request names, then answers OK as the crop app
        // would.
        File cropped = jpeg(output(crop), color);
        device.answer(Activity.RESULT_OK, new Intent());
        device.waitUntil(() -> toasted("图像上传成功"));
        return cropped;
    }

    /** Whether the image view of this id shows (loads) the url. */
    private boolean shows(int id, String url) {
        SimpleDraweeView view = (SimpleDraweeView) device.top().findViewById(id);
        // The trailing comma stops a url from matching a longer url that starts with it.
        return view.getController() != null && view.getController().toString().contains("uri=" + url + ",");
    }

    private void tapRow(RecyclerView list, int position) {
        // findViewByPosition returns null for a row that is not laid out, so callers wait for the
        // list to show rows first.
        device.touch(list.getLayoutManager().findViewByPosition(position));
    }

    @Test
    public void logInShowsTheUserOnMine() {
        Accounts.User user = user(mobile(), "abc123", "小明");
        openLogin();
        // Opened from 我的, the login page carries login 1; the profile page is opened with 4 and
        // 修改密码 with 5.
        assertEquals(1, device.top().getIntent().getIntExtra("login", 0));
        assertNull(AuthPrefs.getAuthToken(device.top()));
        logIn(user.mobile, "abc123");
        device.waitUntil(() -> toasted("登录成功"));
        assertTrue(device.top() instanceof MainActivity);
        assertNotNull(AuthPrefs.getAuthToken(device.top()));
        assertEquals(user.user_id, UserInfo.MINE.user_id);
        assertTrue(device.texts().contains("小明"));
        assertTrue(device.texts().contains("用户号：" + user.user_no));
        assertTrue(shows(R.id.avatar, server.url() + "/" + user.avatar));
    }

    @Test
    public void logInRefusalsReachTheScreen() {
        Accounts.User user = user(mobile(), "abc123", "小刚");
        openLogin();
        logIn("", "abc123");
        assertEquals("请输入手机号", lastToast());
        // Empty, five characters, an underscore and thirteen characters are all refused; each
        // toast is checked at once, with no wait, so these attempts never reach the server.
        for (String bad : new String[]{"", "abc12", "abc_123", "abcdefghijklm"}) {
            logIn(user.mobile, bad);
            assertEquals(bad, "请输入6-12位字母或数字密码", lastToast());
        }
        logIn(user.mobile, "abc124");
        device.waitUntil(() -> "密码错误".equals(lastToast()));
        logIn(mobile(), "abc123");
        device.waitUntil(() -> "该手机号未注册".equals(lastToast()));
        assertTrue(UserInfo.MINE.isGuest());
        // Spaces around the correct password still sign in.
        logIn(user.mobile, " abc123 ");
        device.waitUntil(() -> toasted("登录成功"));
    }

    @Test
    public void registerFillTheProfileAndBind() throws Exception {
        String mobile = mobile();
        openLogin();
        device.tap("注册账号");
        assertNotNull(device.find("注册即表示同意《用户协议》"));
        String code = code(mobile, true);
        TextView button = (TextView) device.top().findViewById(R.id.auth);
        assertFalse(button.isEnabled());
        // After a code is sent, the code button is disabled and shows only digits.
        assertTrue(button.getText().toString().matches("\\d+"));
        device.type(R.id.code, code);
        device.type(R.id.password, "pass1234");
        device.tap("立即注册");
        device.waitUntil(() -> device.find("完善资料") != null && device.find("提交") != null);
        // Registered but not yet bound: the app stays a guest, with the mobile known, until the
        // profile is submitted.
        assertTrue(UserInfo.MINE.isGuest());
        assertEquals(mobile, UserInfo.MINE.mobile);

        device.tap(R.id.change_avatar);
        device.tap("从相册中选择");
        assertEquals(Intent.ACTION_PICK, device.external.get(0).getAction());
        File photo = jpeg(new File(device.top().getCacheDir(), "photo.jpg"), 0xff3366cc);
        device.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        File cropped = cropAndUpload(0xff3366cc);
        String key = UserInfo.MINE.avatar;
        assertTrue(key, key.matches("image/\\d{6}/\\d{2}/[0-9a-f]{32}\\.jpg"));
        // The uploaded object matches the cropped file byte for byte, so the app uploads the crop
        // output unchanged.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), server.media.object(key));

        device.tap(R.id.change_nickname);
        device.type(R.id.et, "小红");
        device.tap("确定");
        device.tap(R.id.change_gender);
        device.tap("女");
        device.tap(R.id.change_birth);
        // The date dialog is the first window root, and its year picker is found by its tag.
        NumberPicker year = (NumberPicker) device.roots().get(0).findViewWithTag("year");
        year.setValue(1995);
        // button1 is the dialog's positive button.
        device.tap(android.R.id.button1);
        // The value shown after the 生日 label must start with the chosen year.
        assertTrue(device.texts().toString(), device.texts().get(device.texts().indexOf("生日") + 1).startsWith("1995年"));
        device.tap(R.id.change_area);
        device.tap("杭州");
        device.tap("提交");
        device.waitUntil(() -> toasted("注册成功"));

        assertTrue(device.top() instanceof MainActivity);
        Accounts.User saved = server.accounts.byMobile(mobile);
        assertEquals("小红", saved.nickname);
        // Choosing 女 is stored as gender 2.
        assertEquals(2, saved.gender);
        assertEquals("杭州", saved.area);
        assertEquals(key, saved.avatar);
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(saved.birthday);
        assertEquals(1995, birthday.get(Calendar.YEAR));
        assertTrue(device.texts().contains("用户号：" + saved.user_no));
        assertTrue(shows(R.id.avatar, server.url() + "/" + key));
    }

    @Test
    public void registerRefusalsReachTheScreen() {
        Accounts.User taken = user(mobile(), "abc123", "老王");
        openLogin();
        device.tap("注册账号");
        device.type(R.id.username, taken.mobile);
        device.tap("获取验证码");
        device.waitUntil(() -> "该手机号已注册".equals(lastToast()));
        // A refused number leaves the code button usable.
        assertTrue(device.find("获取验证码").isEnabled());

        String mobile = mobile();
        code(mobile, true);
        device.tap("立即注册");
        assertEquals("请输入验证码", lastToast());
        // Types whichever of the two codes differs from the one sent, so the code entered is
        // always wrong.
        device.type(R.id.code, "000000".equals(server.accounts.lastCode(mobile, true)) ? "111111" : "000000");
        device.type(R.id.password, "pass1234");
        device.tap("立即注册");
        device.waitUntil(() -> "注册失败，请重试".equals(lastToast()));
        // A failed registration never reaches the profile page.
        assertNull(device.find("提交"));
    }

    @Test
    public void failedDeviceRegistrationIsReported() {
        // From here every device registration fails, and both sign-in and sending a code are
        // expected to fail with it; finally restores the stub's own handler for later tests.
        server.route("POST", "v1/user/register/device", call -> StubServer.fail(50000, "服务繁忙"));
        try {
            openLogin();
            logIn(mobile(), "abc123");
            device.waitUntil(() -> "登录失败".equals(lastToast()));
            assertTrue(UserInfo.MINE.isGuest());
            device.tap("注册账号");
            device.type(R.id.username, mobile());
            device.tap("获取验证码");
            device.waitUntil(() -> "发送失败".equals(lastToast()));
            assertTrue(device.find("获取验证码").isEnabled());
            // A single root means no waiting dialog is left open.
            assertEquals(1, device.roots().size());

            // Cancelling the wait while the request is still out makes the button ready again.
            CountDownLatch held = new CountDownLatch(1);
            server.route("POST", "v1/user/register/device", call -> {
                // Holds the reply for up to five seconds, until the test has pressed back.
                held.await(5, TimeUnit.SECONDS);
                return StubServer.fail(50000, "服务繁忙");
            });
            device.tap("获取验证码");
            device.back();
            // Releases the held request so its failure arrives only after the wait was cancelled.
            held.countDown();
            assertEquals(1, device.roots().size());
            assertTrue(device.find("获取验证码").isEnabled());
        } finally {
            server.route("POST", "v1/user/register/device", server.accounts::registerDevice);
        }
    }

    @Test
    public void profileRefusesMissingFieldsAndAnUnboundUserReturnsToIt() {
        String mobile = mobile();
        registered(mobile);
        device.tap("提交");
        // Fields are checked in order, gender, then nickname, then avatar, with one toast per
        // submit.
        assertEquals("请设置性别", lastToast());
        device.tap(R.id.change_gender);
        device.tap("男");
        device.tap("提交");
        assertEquals("请输入昵称", lastToast());
        device.tap(R.id.change_nickname);
        device.tap("确定");
        // Confirming the nickname dialog while it is empty is refused the same way.
        assertEquals("请输入昵称", lastToast());
        device.type(R.id.et, "阿强");
        device.tap("确定");
        device.tap("提交");
        assertEquals("请设置图像", lastToast());

        // Leaving the profile page without submitting it returns to 我的 as a guest.
        device.back();
        assertTrue(device.top() instanceof MainActivity);
        assertNotNull(device.find("登录 / 注册"));
        device.tap("登录 / 注册");
        logIn(mobile, "pass1234");
        // Signing in as an unbound user goes back to the profile page with no success toast and no
        // nickname loaded.
        device.waitUntil(() -> device.find("完善资料") != null && device.find("提交") != null);
        assertNull(UserInfo.MINE.nickname);
        assertFalse(toasted("登录成功"));
    }

    @Test
    public void forgotPasswordSetsANewOne() {
        Accounts.User user = user(mobile(), "abc123", "小李");
        openLogin();
        device.tap("忘记密码");
        assertNotNull(device.find("设置密码"));
        device.type(R.id.username, mobile());
        device.tap("获取验证码");
        device.waitUntil(() -> "该手机号未注册".equals(lastToast()));
        // code retypes the username, which replaces the unregistered number with the user's own;
        // lastCode gets false here, where registration passes true.
        device.type(R.id.code, code(user.mobile, false));
        device.type(R.id.password, "new456");
        device.tap("确定");
        device.waitUntil(() -> toasted("设置成功"));
        assertTrue(device.top() instanceof MainActivity);
        assertEquals(user.user_id, UserInfo.MINE.user_id);

        device.tap("设置");
        device.tap("退出登录");
        device.tap("登录 / 注册");
        logIn(user.mobile, "abc123");
        // The old password no longer works after the reset.
        device.waitUntil(() -> "密码错误".equals(lastToast()));
        logIn(user.mobile, "new456");
        device.waitUntil(() -> toasted("登录成功"));
    }

    @Test
    public void editTheProfileFromMine() throws Exception {
        Accounts.User user = user(mobile(), "abc123", "小周");
        signedIn(user, "abc123");
        List<Object> events = new ArrayList<>();
        // Collects every event posted from here on, so the test can check that saving the profile
        // posts a UserInfoEvent last.
        EventBus.observe().subscribe(events::add);
        device.tap("小周");
        assertTrue(device.top() instanceof LoginActivity);
        assertEquals(4, device.top().getIntent().getIntExtra("login", 0));
        assertNotNull(device.find("编辑资料"));
        assertNotNull(device.find("男"));
        assertTrue(device.find("资料还没有填写完整，请补充头像、昵称、生日和所在地") != null);
        device.tap(R.id.change_gender);
        // Tapping gender for this user offers no 女 choice.
        assertNull(device.find("女"));

        device.tap(R.id.change_avatar);
        device.tap("拍照");
        Intent camera = device.external.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        jpeg(output(camera), 0xffcc6633);
        // The camera result carries no data, because the picture is read from the EXTRA_OUTPUT
        // file just written.
        device.answer(Activity.RESULT_OK, null);
        cropAndUpload(0xffcc6633);
        String key = UserInfo.MINE.avatar;
        device.tap(R.id.change_nickname);
        device.type(R.id.et, "周周");
        device.tap("确定");
        device.tap("提交");
        device.waitUntil(() -> toasted("资料更新成功"));
        assertEquals("周周", server.accounts.user(user.user_id).nickname);
        assertEquals(key, server.accounts.user(user.user_id).avatar);
        assertTrue(events.get(events.size() - 1) instanceof UserInfoEvent);

        device.back();
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(device.texts().contains("周周"));
        assertTrue(shows(R.id.avatar, server.url() + "/" + key));
    }

    @Test
    public void pickACityByLetterOrSearch() {
        Accounts.User user = user(mobile(), "abc123", "小吴");
        signedIn(user, "abc123");
        device.tap("小吴");
        device.tap(R.id.change_area);
        SelectCityActivity page = (SelectCityActivity) device.top();
        ListView all = (ListView) page.findViewById(R.id.listview_all_city);
        View bar = page.findViewById(R.id.side_letter_bar);
        // The middle of the tenth of 28 equal slices of the bar, which the test expects to be the
        // H slot.
        float y = bar.getHeight() * 9.5f / 28;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        device.settle();
        // While the bar is pressed it shows the touched letter.
        assertNotNull(device.find("H"));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        device.settle();
        City first = (City) all.getItemAtPosition(all.getFirstVisiblePosition());
        // On release, the full list has scrolled so that the pinyin of its first visible city
        // starts with h.
        assertEquals("h", first.pinyin.substring(0, 1));

        device.type(R.id.et_search, "zzz");
        // A search with no match shows the empty view.
        assertTrue(page.findViewById(R.id.empty_view).isShown());
        device.type(R.id.et_search, "hang");
        ListView results = (ListView) page.findViewById(R.id.listview_search_result);
        assertEquals("杭州", ((City) results.getItemAtPosition(0)).name);
        results.performItemClick(results.getChildAt(0), 0, 0);
        device.settle();
        assertTrue(device.top() instanceof LoginActivity);
        assertNotNull(device.find("浙江-杭州"));
        // Picking a city returns to the profile page and stores the area in the 浙江-杭州 form.
        assertEquals("浙江-杭州", UserInfo.MINE.area);
    }

    @Test
    public void fuliStripOpensFuliOnceAfterSigningInAgain() {
        Accounts.User user = user(mobile(), "abc123", "小郑");
        signedIn(user, "abc123");
        RecyclerView strip = (RecyclerView) device.top().findViewById(R.id.rv_fuli);
        // Waits for both items and laid-out rows, because tapRow needs row 0 on screen.
        device.waitUntil(() -> strip.getAdapter().getItemCount() > 0 && strip.getChildCount() > 0);
        assertTrue(device.texts().contains("福利社"));
        device.tap("设置");
        device.tap("退出登录");
        assertTrue(UserInfo.MINE.isGuest());
        // Signing out hides the 福利社 strip.
        assertNull(device.find("福利社"));
        assertNotNull(device.find("登录 / 注册"));
        device.tap("登录 / 注册");
        logIn(user.mobile, "abc123");
        device.waitUntil(() -> toasted("登录成功"));
        // The strip found at the first sign-in still opens FuliActivity after the user signs in
        // again.
        tapRow(strip, 0);
        assertTrue(device.top() instanceof FuliActivity);
        device.back();
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void settingsRowsForAGuest() {
        launch();
        device.tap("我的");
        device.tap("设置");
        assertTrue(device.top() instanceof SettingsActivity);
        // A guest has no sign-out row.
        assertNull(device.find("退出登录"));
        device.tap("版本更新(v1.0.0)");
        device.waitUntil(() -> toasted("已经是最新版本"));
        device.tap("关于我们");
        assertTrue(device.top() instanceof VersionActivity);
        device.back();
        device.tap("加入QQ群");
        // The group row hands off to an external ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, device.external.get(0).getAction());
        assertTrue(device.external.get(0).getDataString().startsWith("https://jq.qq.com/"));
        device.tap("修改密码");
        assertEquals(5, device.top().getIntent().getIntExtra("login", 0));
        assertNotNull(device.find("设置密码"));
    }

    @Test
    public void signedHeaderCarriesTheCallersCredential() {
        Accounts.User user = user(mobile(), "abc123", "小孙");
        signedIn(user, "abc123");
        String agent = ApiHelper.buildUserAgent(ApiHelper.buildSign("/v1/user/info?x=1"));
        // The agent names the signed-in user's credential and the device id, in a fixed field
        // order.
        assertTrue(agent, agent.contains(" LivePhoto/1.0.0 (agent:s;channel:calnotix;credential:" + UserInfo.MINE.credential
                + ";deviceId:" + AuthPrefs.getDeviceId(device.top()) + ";osTypeId:01;"));
        // Takes the token from after ;token:, which is 7 characters long, up to the agent's last
        // character.
        String token = agent.substring(agent.indexOf(";token:") + 7, agent.length() - 1);
        // Flag 0 is Base64.DEFAULT, and the token must decode to 128 bytes.
        assertEquals(128, android.util.Base64.decode(token, 0).length);
        UserInfo.MINE.user_id = "1234567890";
        // Signing still returns a value after the user id has changed.
        assertNotNull(ApiHelper.buildSign("/v1/version"));
    }
}
