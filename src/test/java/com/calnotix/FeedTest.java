/*
 * Drives the feed screens end to end: each test clears server.feed, adds hosts and moments, then
 * walks the UI from 我的 › 福利社 through the inherited device and checks adapter counts, visible texts
 * and what the server recorded. openFeed signs in before launch and waits for the first page.
 * list, row, scrollDown and pull act on whichever RecyclerView the top activity currently holds,
 * so they stay valid after navigation or recreation. Playback is driven by registering data
 * sources with ShadowMediaPlayer before the page loads and then advancing the main looper with
 * play. The field me is set by signIn and used to look up what the server stored for this user.
 */
package com.calnotix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calnotix.accounting.ui.FuliActivity;
import com.calnotix.callkit.R;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallActivity;
import com.calnotix.callkit.feed.AtlasActivity;
import com.calnotix.callkit.feed.RatingActivity;
import com.calnotix.callkit.feed.ReportActivity;
import com.calnotix.callkit.mine.MyEarnedActivity;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.accounting.auth.LoginActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.JsonObject;
import com.calnotix.callkit.feed.UserFeedActivity;
import com.calnotix.stubserver.Accounts;
import com.calnotix.stubserver.Feed;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 福利社 feed: moments, photos, voice and video, user pages, ratings, reports, share, earnings
 * and calls, from 我的 against the server stand-in.
 */
public class FeedTest extends AppTestBase {
    /**
     * Set by signIn, which every openFeed call goes through; tests read me.user_id to find the
     * server's records of what the app sent, such as reports and earnings.
     */
    private Accounts.User me;

    /** A restored session of a registered user. */
    private void signIn() {
        me = restoreSession(server.accounts.addUser(null, "", "看客", 1));
    }

    /**
     * Sign-in comes before launch so the app starts with the session in place; the assertion fails
     * fast if the taps led anywhere but FuliActivity.
     */
    private RecyclerView openFeed() {
        signIn();
        launch();
        device.tap("我的");
        device.tap("福利社");
        assertTrue(device.top() instanceof FuliActivity);
        // More than one item means at least one moment arrived beside the header row. The toast
        // covers the failure path, where the adapter keeps a single empty-view item and the count
        // would never pass 1.
        device.waitUntil(() -> list().getAdapter().getItemCount() > 1 || ShadowToast.shownToastCount() > 0);
        return list();
    }

    private RecyclerView list() {
        return list(R.id.moment_list);
    }

    /**
     * Looks the view up in the current top activity on every call, so a list reference never
     * outlives a screen change or recreation.
     */
    private RecyclerView list(int id) {
        return device.top().findViewById(id);
    }

    private boolean loading() {
        // The footer is only found while its row is bound, so a scrolled-off or absent footer
        // counts as not loading.
        View footer = list().findViewById(R.id.loading_progress);
        return footer != null && footer.isShown();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // the list is scrolled there and laid out before the lookup.
        list().scrollToPosition(position);
        device.settle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void scrollDown() {
        // A distance far beyond any content puts the list at its end, which starts the next page;
        // the wait returns once the footer spinner is gone, whether that load succeeded or failed.
        list().scrollBy(0, 100000);
        device.settle();
        device.waitUntil(() -> !loading());
    }

    /** Drags the list down from its top, as a pull-to-refresh. */
    private void pull(RecyclerView list) {
        // SwipeRefreshLayout only takes the gesture when its child cannot scroll further up, so
        // the list has to be at its top first.
        list.scrollToPosition(0);
        device.settle();
        // Requires the list's direct parent to be the SwipeRefreshLayout.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // The gesture starts at y 5, moves in ten steps of 80 px, 10 ms apart, and lifts at y 805:
        // an 800 px drag, far enough for the layout to start a refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 5 + i * 80, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 805, 0));
        // No frames are drawn here: the spinner's animation is ended as its last frame would.
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i).getAnimation() != null) {
                ReflectionHelpers.callInstanceMethod(refresh.getChildAt(i), "onAnimationEnd");
            }
        }
        // Returns once the refresh the gesture started has completed and the layout has cleared
        // its refreshing state.
        device.waitUntil(() -> !refresh.isRefreshing());
    }

    /**
     * Counts exact matches, so a tag rendered twice gives 2 where a contains check would still
     * pass.
     */
    private int count(String text) {
        return Collections.frequency(device.texts(), text);
    }

    @Test
    public void browseShowsMomentsAndRefreshes() {
        // post takes the author, the text, a photo count, a voice length in milliseconds and a
        // video flag, as the assertions bear out: 3 and 5000 show below as three images and 5″.
        server.feed.clear();
        Accounts.User peach = server.feed.addHost("小桃", 2, 0, 30);
        server.feed.post(peach, "早安", 0, 0, false);
        server.feed.post(peach, "今天天气真好", 3, 5000, false);
        server.feed.post(server.feed.addHost("阿杰", 1, 2, 20), "海边", 0, 0, true);
        RecyclerView list = openFeed();
        // Four items: the header row holding the user strip at position 0, then the three moments.
        assertEquals(4, list.getAdapter().getItemCount());

        RecyclerView strip = row(0).findViewById(R.id.user_list);
        assertEquals(1, strip.getAdapter().getItemCount());
        // Rows run newest first: the video posted last is at position 1, the photo moment at 2.
        View video = row(1);
        assertTrue(device.texts().containsAll(Arrays.asList("阿杰", "海边")));
        // A video moment shows its cover and no voice bar; the photo row below hides the video
        // group instead.
        assertTrue(video.findViewById(R.id.sdv_cover).isShown());
        assertFalse(video.findViewById(R.id.frame_audio).isShown());
        View photos = row(2);
        assertTrue(device.texts().containsAll(Arrays.asList("小桃", "今天天气真好", "5″", "还有1条")));
        assertEquals(3, ((android.view.ViewGroup) photos.findViewById(R.id.miv_images)).getChildCount());
        assertFalse(photos.findViewById(R.id.group_video).isShown());

        // A moment by a new host posted after the first load only appears after a pull. It lands
        // at position 1 and adds an entry to the header's strip.
        server.feed.post(server.feed.addHost("米粒", 2, 0, 50), "新来的", 1, 0, false);
        pull(list);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) row(0).findViewById(R.id.user_list)).getAdapter().getItemCount());
        row(1);
        assertTrue(device.texts().contains("新来的"));
    }

    /** A moment's user page, from its row in the feed. */
    private UserFeedActivity openUserPage(String content) {
        device.tap(content);
        assertTrue(device.top() instanceof UserFeedActivity);
        // 设计 is one of the host's profile tags, so seeing it means the profile has loaded; the
        // list needs more than its header before a moment can be tapped.
        device.waitUntil(() -> device.texts().contains("设计") && list().getAdapter().getItemCount() > 1);
        return (UserFeedActivity) device.top();
    }

    private void menu(String item) {
        device.tap("更多");
        // Robolectric keeps the last shown PopupWindow, and its content view holds the menu items.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Only two items are reachable: 举报 maps to the report item, any other argument to share.
        device.tap(content.findViewById(item.equals("举报") ? R.id.report : R.id.share));
    }

    private static String url(Map<String, Object> media, String key) {
        // The map may hold a path relative to the server. Making it absolute gives exactly the
        // data source the app hands to MediaPlayer, which is the key ShadowMediaPlayer looks
        // registered media up by.
        String url = (String) media.get(key);
        return url.startsWith("http") ? url : server.url() + "/" + url;
    }

    private void surface(View row, boolean created) {
        // Robolectric never creates or destroys a SurfaceView's surface on its own, so the
        // holder's callbacks are fired by hand for the surface appearing or going away.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) row.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        // Iterates a copy so a callback that adds or removes itself does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) callback.surfaceCreated(holder);
            else callback.surfaceDestroyed(holder);
        }
        device.settle();
    }

    private static void play(long ms) {
        // Advances the main looper's clock by ms and runs what falls due; this is how playback
        // time passes for the shadowed players.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What CallActions.callUser leads to: a call, a refusal or the recharge offer. */
    private int callOutcomes() {
        // Any of the three outcomes raises the sum, so callers take it before a tap and wait for
        // it to grow. CallActivity weighs 1000 so entering it always shows: 2 toasts and 1 dialog
        // give 3, then 1003 once the call opens.
        return ShadowToast.shownToastCount() + ShadowDialog.getShownDialogs().size()
                + (device.top() instanceof CallActivity ? 1000 : 0);
    }

    @Test
    public void pagesFollowTheCursorAndTheFooterRetries() {
        server.feed.clear();
        // Twelve moments by twelve distinct hosts, so a nickname identifies a row.
        for (int i = 0; i < 12; i++) server.feed.post(server.feed.addHost("用户" + i, 1, 0, 10), "动态" + i, 0, 0, false);
        assertEquals(12, openFeed().getAdapter().getItemCount());
        server.feed.down = true;
        scrollDown();
        // With the server down, the next page fails: the footer turns into a retry prompt and a
        // toast gives the error.
        assertNotNull(device.find("加载失败，点击重试"));
        assertEquals("服务器开小差了，请稍后重试", lastToast());
        server.feed.down = false;
        device.tap("加载失败，点击重试");
        // The retry brings the count from 12 to 14, the moments the first page left out.
        device.waitUntil(() -> list().getAdapter().getItemCount() == 14);
        scrollDown();
        assertNotNull(device.find("没有更多了"));
        Set<String> shown = new HashSet<>();
        // Twelve distinct nicknames in rows 1 to 12 mean the second page neither repeated nor
        // skipped a moment of the first.
        for (int i = 1; i <= 12; i++) shown.add(((TextView) row(i).findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(12, shown.size());

        server.feed.post(server.feed.addHost("新人", 2, 0, 10), "新动态", 0, 0, false);
        pull(list());
        // A refresh goes back to the first page, so the count returns to 12 though thirteen
        // moments now exist; scrolling then loads the rest, giving 15.
        assertEquals(12, list().getAdapter().getItemCount());
        scrollDown();
        assertEquals(15, list().getAdapter().getItemCount());
        shown.clear();
        // Thirteen distinct names show that the refreshed first page and the page after it cover
        // every moment exactly once.
        for (int i = 1; i <= 13; i++) shown.add(((TextView) row(i).findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(13, shown.size());
    }

    @Test
    public void failedOrEmptyLoadsShowTheEmptyView() {
        server.feed.clear();
        server.feed.down = true;
        RecyclerView list = openFeed();
        // With the server down and nothing loaded, the adapter holds only the empty view, which
        // shows the error text and reloads when tapped.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(device.find("服务器开小差了，请稍后重试"));
        server.feed.down = false;
        server.feed.post(server.feed.addHost("小桃", 2, 0, 30), "早安", 0, 0, false);
        device.tap("服务器开小差了，请稍后重试");
        device.waitUntil(() -> list.getAdapter().getItemCount() == 3);

        server.feed.clear();
        pull(list);
        // An empty answer to a refresh falls back to the same single empty-view item, with its own
        // text.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(device.find("暂时没有更多内容"));
    }

    @Test
    public void photosOpenTheAtlasAtTheTappedIndex() {
        server.feed.clear();
        server.feed.post(server.feed.addHost("小桃", 2, 0, 30), "三张照片", 3, 0, false);
        openFeed();
        // Tapping a photo in the feed opens the author's page, not the photo viewer.
        device.tap(((ViewGroup) row(1).findViewById(R.id.miv_images)).getChildAt(1));
        assertTrue(device.top() instanceof UserFeedActivity);
        // Two items here: the header and the single moment.
        device.waitUntil(() -> !loading() && list().getAdapter().getItemCount() == 2);
        // On the user page the same tap opens AtlasActivity at the tapped index: index 1 shows as
        // 2/3.
        device.tap(((ViewGroup) row(0).findViewById(R.id.miv_images)).getChildAt(1));
        assertTrue(device.top() instanceof AtlasActivity);
        assertNotNull(device.find("2/3"));
        ViewPager pager = device.top().findViewById(R.id.pager);
        pager.beginFakeDrag();
        // A leftward drag of 80% of the width moves the pager one page on, from item 1 to item 2,
        // shown as 3/3.
        pager.fakeDragBy(-pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        device.settle();
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(device.find("3/3"));
        // Tapping a photo closes the viewer and returns to the user page.
        device.tap(pager.getChildAt(0).findViewById(R.id.photo_view));
        assertTrue(device.top() instanceof UserFeedActivity);

        // The avatar opens the viewer on a single image.
        device.tap(R.id.user_header_sdv_avatar);
        assertTrue(device.top() instanceof AtlasActivity);
        assertNotNull(device.find("1/1"));
    }

    @Test
    public void voicePlaysWithItsAnimationOrToastsAFailure() {
        server.feed.clear();
        Feed.Moment good = server.feed.post(server.feed.addHost("小桃", 2, 0, 30), "短的", 0, 3000, false);
        Feed.Moment bad = server.feed.post(server.feed.addHost("阿杰", 1, 0, 20), "长的", 0, 60000, false);
        // Media is registered by data source before the feed loads: the short clip plays for 3000
        // ms, and loading the long one's source throws.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(good.audio, "audio_url")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(bad.audio, "audio_url")), new IOException("gone"));
        openFeed();
        float x200 = device.top().getResources().getDimension(R.dimen.x200);
        float x300 = device.top().getResources().getDimension(R.dimen.x300);
        // Position 1 is 长的 (60 s, posted last) and position 2 is 短的; the longer clip gets the
        // wider bar, x300 against x200.
        assertEquals((int) x300, row(1).findViewById(R.id.frame_audio).getLayoutParams().width);
        View bar = row(2).findViewById(R.id.frame_audio);
        assertEquals((int) x200, bar.getLayoutParams().width);

        device.tap(bar);
        View anim = bar.findViewById(R.id.iv_audio_anim);
        // The bar animates while playing; 3500 ms runs past the clip's 3000 ms end, after which
        // the animation is cleared.
        assertNotNull(anim.getAnimation());
        play(3500);
        device.settle();
        assertNull(anim.getAnimation());

        device.tap(row(1).findViewById(R.id.frame_audio));
        // A source that fails to load ends in a toast instead of playback.
        assertEquals("播放失败，请重试", lastToast());
    }

    @Test
    public void videoPlaysInlineAndStops() {
        // EMULATE makes a player used in the wrong state react as the platform would, instead of
        // Robolectric's silent default.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        server.feed.clear();
        Feed.Moment video = server.feed.post(server.feed.addHost("米粒", 2, 0, 50), "海边", 0, 0, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(video.video, "video_url")), new ShadowMediaPlayer.MediaInfo(3000, 0));
        openFeed();
        View row = row(1);
        View frame = (View) row.findViewById(R.id.surface_view).getParent();
        TextView progress = row.findViewById(R.id.video_duration);
        // Tapping the cover starts playback, but the frame and the progress only appear once the
        // surface exists, so it is created by hand.
        device.tap(row.findViewById(R.id.sdv_cover));
        surface(row, true);
        assertTrue(frame.isShown());
        // Progress reads elapsed over duration in mm:ss. After 1000 ms it reads 00:01; after 3500
        // ms in total, past the 3 s clip, the frame hides again.
        assertEquals("00:00 / 00:03", progress.getText().toString());
        play(1000);
        assertEquals("00:01 / 00:03", progress.getText().toString());
        play(2500);
        assertFalse(frame.isShown());

        device.tap(row.findViewById(R.id.sdv_cover));
        play(1000);
        // Going home destroys the surface, and the second that passes then leaves progress at
        // 00:01, so playback paused. Back in the foreground, one more second gives 00:02: it
        // resumed where it stopped rather than restarting.
        device.home();
        surface(row, false);
        play(1000);
        assertEquals("00:01 / 00:03", progress.getText().toString());
        device.reopen();
        surface(row, true);
        play(1000);
        assertTrue(frame.isShown());
        assertEquals("00:02 / 00:03", progress.getText().toString());

        // On the user page, switching to the 资料 tab pauses the video the same way: two seconds
        // pass but progress shows one.
        openUserPage("海边");
        View own = row(0);
        device.tap(own.findViewById(R.id.sdv_cover));
        surface(own, true);
        play(1000);
        device.tap("资料");
        play(1000);
        assertEquals("00:01 / 00:03", ((TextView) own.findViewById(R.id.video_duration)).getText().toString());
    }

    @Test
    public void userPageShowsHeaderProfileAndMoments() {
        server.feed.clear();
        Accounts.User peach = server.feed.addHost("小桃", 2, 0, 30);
        server.feed.post(peach, "早安", 0, 0, false);
        server.feed.post(peach, "晚安", 1, 0, false);
        openFeed();
        openUserPage("晚安");
        // The header shows the ID, city, signature, fee, a duration, the tags and both tabs,
        // alongside both of the host's moments.
        List<String> texts = device.texts();
        assertTrue(texts.containsAll(Arrays.asList("小桃", "来聊ID：" + peach.user_no, "上海", "一句话签名：小桃的签名",
                "30金币/分钟", "1小时2分钟", "设计", "开朗", "健谈", "资料", "动态", "早安", "晚安")));
        assertEquals(4.5f, ((RatingBar) device.top().findViewById(R.id.rating)).getRating(), 0);
        assertTrue(device.top().findViewById(R.id.iv_gender).isShown());

        // After recreation each tag must appear exactly once, so reloading the profile does not
        // add its tags a second time.
        device.recreate();
        device.waitUntil(() -> !loading() && count("设计") == 1 && count("开朗") == 1);
        assertEquals(1, count("健谈"));
    }

    @Test
    public void ratingsArePagedAndRefreshed() {
        server.feed.clear();
        Accounts.User peach = server.feed.addHost("小桃", 2, 0, 30);
        server.feed.post(peach, "早安", 0, 0, false);
        for (int i = 0; i < 12; i++) {
            // Twelve ratings of 3.5; only the last has empty text, so it is the one that shows the
            // placeholder.
            server.feed.addEvaluation(peach, server.accounts.addUser(null, "", "评价人" + i, 1), "3.5", i == 11 ? "" : "很好" + i);
        }
        openFeed();
        openUserPage("早安");
        device.tap("收到的评价 ›");
        assertTrue(device.top() instanceof RatingActivity);
        device.waitUntil(() -> list(R.id.rv).getAdapter().getItemCount() == 11);
        // The newest rating comes first, so position 0 is 评价人11, with the placeholder for its
        // empty content and a time of two two-digit fields.
        View first = list(R.id.rv).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("对方没有写评价内容", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("评价人11", ((TextView) first.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(3.5f, ((RatingBar) first.findViewById(R.id.rating)).getRating(), 0);
        assertTrue(((TextView) first.findViewById(R.id.tv_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        list(R.id.rv).scrollBy(0, 100000);
        // Eleven items before scrolling and thirteen after: the second page brings the two
        // remaining ratings, and the next scroll reaches the end footer.
        device.waitUntil(() -> list(R.id.rv).getAdapter().getItemCount() == 13);
        list(R.id.rv).scrollBy(0, 100000);
        device.waitUntil(() -> device.find("没有更多了") != null);

        server.feed.down = true;
        // A failed refresh only toasts and keeps the list.
        pull(list(R.id.rv));
        assertEquals("服务器开小差了，请稍后重试", lastToast());
        server.feed.down = false;
        pull(list(R.id.rv));
        // A good refresh returns to the first page's eleven items; an empty answer leaves just the
        // empty view without closing the screen.
        assertEquals(11, list(R.id.rv).getAdapter().getItemCount());
        server.feed.clear();
        pull(list(R.id.rv));
        assertEquals(1, list(R.id.rv).getAdapter().getItemCount());
        assertTrue(device.top() instanceof RatingActivity);
    }

    @Test
    public void reportSendsTheReasonsOnce() {
        server.feed.clear();
        Accounts.User peach = server.feed.addHost("小桃", 2, 0, 30);
        server.feed.post(peach, "早安", 0, 0, false);
        openFeed();
        openUserPage("早安");
        menu("举报");
        assertTrue(device.top() instanceof ReportActivity);
        device.waitUntil(() -> device.find("广告骚扰") != null);
        device.tap("提交");
        // Submitting with no reason checked is rejected by a toast.
        assertEquals("请至少选择1条原因", lastToast());
        device.tap("其他");
        device.tap("提交");
        // The count shows the second submit also ended in a toast. The cause the server holds
        // below is only fraud, picked afterwards.
        assertEquals(2, ShadowToast.shownToastCount());
        device.type(R.id.et, "他骗我钱");
        // The counter shows the characters typed against a limit of 300: 他骗我钱 is 4.
        assertNotNull(device.find("4/300"));
        device.tap("诈骗");
        device.tap("提交");
        device.waitUntil(() -> toasted("举报成功"));
        assertTrue(device.top() instanceof UserFeedActivity);
        // The server's record for this reporter and target holds the chosen cause, the typed
        // remark and the page the report came from.
        JsonObject sent = server.feed.report(me.user_id, peach.user_id);
        assertEquals("[\"fraud\"]", sent.get("cause").toString());
        assertEquals("他骗我钱", sent.get("remark").getAsString());
        assertEquals("PERSONHOME", sent.get("source").getAsString());

        menu("举报");
        device.waitUntil(() -> device.find("广告骚扰") != null);
        device.tap("广告骚扰");
        device.tap("提交");
        // A second report of the same user is answered by a dialog, and the stored cause stays
        // fraud, so the second submission did not replace it.
        device.waitUntil(() -> device.find("已举报过了") != null);
        device.tap("我知道了");
        assertTrue(device.top() instanceof UserFeedActivity);
        assertEquals("[\"fraud\"]", server.feed.report(me.user_id, peach.user_id).get("cause").toString());
    }

    @Test
    public void shareHandsTheLinkToTheApp() throws Exception {
        server.feed.clear();
        Accounts.User peach = server.feed.addHost("小桃", 2, 0, 30);
        server.feed.post(peach, "早安", 0, 0, false);
        openFeed();
        openUserPage("早安");
        SdkHelper.ShareCallback app = SdkHelper.getShareCallback();
        List<Object> shared = new ArrayList<>();
        // The app's static share callback is swapped by reflection for one that records the title,
        // description and link and then forwards to the original, so sign-in and sharing still
        // run.
        ReflectionHelpers.setStaticField(SdkHelper.class, "shareCallback", new SdkHelper.ShareCallback() {
            @Override
            public void requestSignIn(Activity activity) {
                app.requestSignIn(activity);
            }

            @Override
            public void share(Activity activity, String targetId, String title, String desc, Bitmap thumb, String shareUrl) {
                shared.addAll(Arrays.asList(title, desc, shareUrl));
                app.share(activity, targetId, title, desc, thumb, shareUrl);
            }
        });
        // Fresco's native memory can't be had here: its fetches keep to Java buffers (the thumbnail
        // still fails to decode without native graphics, so the link goes without one).
        Context context = RuntimeEnvironment.getApplication();
        try {
            Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
            menu("分享");
            device.waitUntil(() -> !shared.isEmpty());
            String avatar = server.url() + "/" + peach.avatar;
            assertEquals(Arrays.asList("我发现了一个有趣的人", "快来和TA视频聊天吧"), shared.subList(0, 2));
            // The link carries the user number, then the nickname and the absolute avatar URL,
            // each URL-encoded as UTF-8.
            assertEquals("http://www.feedshare.example/tease/index.html?userNo=" + peach.user_no + "&nickname="
                    + URLEncoder.encode("小桃", "utf-8") + "&avatar=" + URLEncoder.encode(avatar, "utf-8"), shared.get(2));
        } finally {
            // Restores Fresco's default setup so later tests are not left on the buffer-only
            // pipeline.
            Fresco.initialize(context);
        }
    }

    @Test
    public void accountButtonShowsWhatTheServerHoldsAsEarned() {
        server.feed.clear();
        server.feed.post(server.feed.addHost("小桃", 2, 0, 30), "早安", 0, 0, false);
        openFeed();
        // Earnings are added after the app has loaded, so the page has to fetch them when it
        // opens; 150 is 120 plus 30, shown next to both parts.
        server.feed.addEarnings(me.user_id, 120, 30);
        device.tap("我的收益");
        assertTrue(device.top() instanceof MyEarnedActivity);
        device.waitUntil(() -> device.texts().containsAll(Arrays.asList("150", "120", "30")));
    }

    @Test
    public void guestsAreAskedToSignIn() {
        server.feed.clear();
        server.feed.post(server.feed.addHost("小桃", 2, 0, 30), "早安", 0, 0, false);
        openFeed();
        // A fresh UserInfo makes the app treat the user as a guest. Every entry point below then
        // leads to LoginActivity, and back returns to the screen of the tap.
        UserInfo.MINE = new UserInfo();
        device.tap("我的收益");
        assertTrue(device.top() instanceof LoginActivity);
        device.back();
        openUserPage("早安");
        menu("举报");
        assertTrue(device.top() instanceof LoginActivity);
        device.back();
        device.tap(R.id.call);
        assertTrue(device.top() instanceof LoginActivity);
        device.back();
        device.tap(R.id.tv_call_state);
        assertTrue(device.top() instanceof LoginActivity);
    }

    @Test
    public void callButtonsPromptForTheFeeThenCall() {
        server.feed.clear();
        server.feed.post(server.feed.addHost("小桃", 2, 0, 30), "早安", 0, 0, false);
        openFeed();
        // A call from a feed row may end in a toast, a dialog or the call screen, so the test only
        // waits for some change.
        int outcomes = callOutcomes();
        device.tap(row(1).findViewById(R.id.tv_call_state));
        device.waitUntil(() -> callOutcomes() > outcomes);
        // Dialogs are dismissed from the newest down, and the screen goes back to the feed if the
        // call screen opened.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) ShadowDialog.getShownDialogs().get(i).dismiss();
        if (!(device.top() instanceof FuliActivity)) device.back();

        openUserPage("早安");
        device.tap(R.id.call);
        // The first call from the user page prompts with the host's fee of 30 per minute.
        assertNotNull(device.find("与TA视频聊天将按30金币/分钟计费，确定呼叫吗？"));
        // With 不再提醒 ticked before 呼叫, the later taps on both call buttons go straight to an
        // outcome with no prompt shown.
        device.tap("不再提醒");
        int before = callOutcomes();
        device.tap("呼叫");
        device.waitUntil(() -> callOutcomes() > before);
        // Clears Robolectric's record of shown dialogs, so the counts and lookups that follow only
        // see what the next taps cause.
        ShadowDialog.reset();
        int again = callOutcomes();
        device.tap(R.id.call);
        assertNull(device.find("不再提醒"));
        device.waitUntil(() -> callOutcomes() > again);
        int profile = callOutcomes();
        device.tap(R.id.tv_call_state);
        assertNull(device.find("不再提醒"));
        device.waitUntil(() -> callOutcomes() > profile);
    }
}
