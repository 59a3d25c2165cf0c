/*
 * Shows another user's profile: a header with avatar, a blurred copy of the avatar, nickname,
 * role, gender, area, ID and signature, above a two-tab pager of profile info and moments.
 * onCreate reads a partial UserInfo from the Intent, builds or restores both fragments and wires
 * the pager and tabs. It then calls initContent, which binds the header at once and requests full
 * details. The response replaces userInfo, rebinds the header and passes the user to the info
 * fragment. currentPage is shared by the tabs, pull-to-refresh and the scrollable container, and
 * picks which fragment refreshes or scrolls.
 */
package com.calnotix.callkit.feed;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.base.OnViewEventListener;
import com.calnotix.callkit.bean.ImageBean;
import com.calnotix.callkit.bean.ImageInfo;
import com.calnotix.callkit.bean.ReportInfo;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.callkit.util.ImageUtil;
import com.calnotix.callkit.util.SpanUtil;
import com.calnotix.callkit.util.ToastUtils;
import com.calnotix.callkit.widgets.MenuPopup;
import com.calnotix.callkit.widgets.ScrollableHelper;
import com.calnotix.callkit.widgets.ScrollableLayout;
import com.calnotix.callkit.widgets.tabindicator.TabPagerIndicator;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

// 用户资料
public class UserFeedActivity extends BaseActivity implements ViewPager.OnPageChangeListener, OnViewEventListener,
        ScrollableHelper.ScrollableContainer {
    /**
     * Slots for request subscriptions; in this class only index 1 is used, for the profile
     * request. onDestroy disposes every non-null slot.
     */
    private Disposable[] disposables = new Disposable[3];// 请求任务

    // 视图控件
    SimpleDraweeView avatarView, headerView;
    TextView signView, roleView, idView, areaView, nicknameView;
    ImageView vipView, genderView;
    ScrollableLayout scrollLayout;
    TabPagerIndicator tabIndicator;
    SwipeRefreshLayout refreshLayout;
    View callButton;
    ViewPager viewPager;
    private MenuPopup menuPopup;// 弹出菜单

    private FragmentAdapter pagerAdapter;// 页面
    private BaseFragment[] fragments; // ViewPager Fragment

    /**
     * Pixel size for the price part of the call-fee prompt, read from a dimension resource in
     * onCreate.
     */
    int priceTextSize;

    /**
     * Index of the selected tab, starting on the moments tab (1); refresh, tab re-click and
     * getScrollableView all act on fragments[currentPage].
     */
    private int currentPage = 1;

    private String outputPath;
    private boolean[] loadingFlags = new boolean[1];
    private UserInfo userInfo;// 对方用户信息

    /**
     * Avatar URL last loaded into the header, so bindUserInfo skips reloading both images when a
     * later bind carries the same avatar.
     */
    private String lastAvatarUrl;
    /**
     * Built on first use and reused for later calls, with only its hint text refreshed each time.
     */
    private Dialog feeDialog;// 通话费用提示

    // 展示图集
    private void openImageAtlas(ImageInfo image) {
        // Wraps the single image in an ImageBean's big list under image_list, so the atlas opens
        // with just that one image.
        Intent intent = new Intent(this, AtlasActivity.class);
        ArrayList<ImageInfo> big = new ArrayList<>();
        big.add(image);
        ImageBean atlas = new ImageBean();
        atlas.big = big;
        intent.putExtra("image_list", atlas);
        startActivity(intent);
    }

    // 初始化
    private void initContent() {
        // Fills the header from the Intent data straight away, before the network details arrive.
        bindUserInfo();

        // 菜单初始化
        menuPopup = new MenuPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The popup is dismissed before any action, for both menu items and for any other
                // id.
                menuPopup.dismiss();
                if (id == R.id.share) {
                    CallActions.shareLink(UserFeedActivity.this,
                            "http://www.feedshare.example/tease/index.html" + buildShareQuery(),
                            getString(R.string.callkit_share_user_title),
                            getString(R.string.callkit_share_user_summary),
                            ImageUtil.getFullUrl(userInfo.avatar)
                    );
                } else if (id == R.id.report) {
                    // Guests go through CallActions.dispatchRecharge, the same call goLogin makes,
                    // instead of opening the report screen.
                    if (!UserInfo.MINE.isGuest()){
                        startActivity(new Intent(UserFeedActivity.this, ReportActivity.class)
                                .putExtra("user_id", userInfo.user_id)
                                .putExtra("source", ReportInfo.Source.PERSONHOME.name()));
                    }else{
                        CallActions.dispatchRecharge(UserFeedActivity.this);
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads only the selected tab's fragment; the spinner stops when a
                // fragment reports back through onViewEvent.
                if (fragments[currentPage] != null) {
                    fragments[currentPage].onLazyLoad();
                }
            }
        });

        // 获取用户资料
        getBriefUserInfo(userInfo.user_id);
    }

    /**
     * Builds the query from user_no, the URL-encoded nickname and the URL-encoded full avatar URL,
     * e.g. nickname "a b" becomes a+b. If encoding throws, the whole query stays empty and the
     * link carries no parameters.
     */
    private String buildShareQuery(){
        String query = "";
        try {
            query = "?userNo=" + userInfo.user_no +
                    "&nickname=" + URLEncoder.encode(userInfo.nickname, "utf-8") +
                    "&avatar=" + URLEncoder.encode(ImageUtil.getFullUrl(userInfo.avatar), "utf-8");
        }catch (UnsupportedEncodingException ex){
            ex.printStackTrace();
        }
        return query;
    }

    private void bindUserInfo() {
        nicknameView.setText(userInfo.nickname);
        FeedBindings.bindRoleLabel(this, vipView, roleView, userInfo.role_id);
        FeedBindings.bindGenderIcon(genderView, userInfo.gender);

        // Skips reloading the avatar and blurred header when only other fields changed.
        // userInfo.avatar must be non-null here, since equals is called on it.
        if (!userInfo.avatar.equals(lastAvatarUrl)) {
            lastAvatarUrl = userInfo.avatar;
            String avatar = ImageUtil.getDisplayUrl(userInfo.avatar);

            ImageUtil.loadImage(avatarView, avatar);

            // The header reuses the avatar, blurred with radius 20 and darkened by a roughly 20%
            // opaque black filter.
            ImageUtil.loadBlurredImage(headerView, avatar, 20);
            headerView.setColorFilter(Color.parseColor("#33000000"));
        }

        if (!TextUtils.isEmpty(userInfo.area)) {
            areaView.setVisibility(View.VISIBLE);
            areaView.setText(userInfo.area);
        } else {
            areaView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(userInfo.user_no)) {
            idView.setVisibility(View.VISIBLE);
            idView.setText(getString(R.string.callkit_lailiao_id, userInfo.user_no));
        } else {
            idView.setVisibility(View.GONE);
        }

        // A null or empty remark shows a fixed placeholder signature; otherwise the remark follows
        // the same prefix.
        if (TextUtils.isEmpty(userInfo.remark)) {
            signView.setText("一句话签名：Ta貌似很忙，还没来得及填写呢");
        } else {
            signView.setText("一句话签名：" + userInfo.remark);
        }
    }

    // 从Intent中提取用户资料
    private void readIntentExtras() {
        // Only these fields come from the Intent, with role_id falling back to 0 when absent; the
        // rest are filled when getBriefUserInfo replaces userInfo.
        Intent intent = getIntent();
        userInfo = new UserInfo();
        userInfo.nickname = intent.getStringExtra("nickname");
        userInfo.avatar = intent.getStringExtra("avatar");
        userInfo.banner = intent.getStringExtra("banner");
        userInfo.user_no = intent.getStringExtra("user_no");
        userInfo.user_id = intent.getStringExtra("user_id");
        userInfo.role_id = intent.getIntExtra("role_id", 0);
    }

    // 获取用户资料
    public void getBriefUserInfo(String userId) {
        // Disposes any earlier profile request so only the latest response updates the screen.
        if (disposables[1] != null) {
            disposables[1].dispose();
        }
        Observable<RespInfo<UserInfo, Object>> observable = DataService.API.getBriefUserInfo(userId);
        disposables[1] = ResponseObserver.applySchedulers(observable).subscribeWith(new ResponseObserver<RespInfo<UserInfo, Object>>() {
            @Override
            protected void onResult(RespInfo<UserInfo, Object> result, ResultCode code) {
                // A null result shows a server-error toast; a result with no data or no inner
                // result is ignored and the current userInfo is kept.
                if (result != null) {
                    if (result.data != null && result.data.result != null) {
                        userInfo = result.data.result;
                        // After rebinding, fragments[0] is cast to UserInfoFragment and given the
                        // new user, which relies on tab 0 holding that type as onCreate arranges.
                        bindUserInfo();
                        ((UserInfoFragment) fragments[0]).setUser(userInfo);
                    }
                } else {
                    showToast(getString(R.string.server_error_msg), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    // 显示通话费用提示
    private void showCallFeeDialog(long fee) {
        if (feeDialog == null) {
            feeDialog = new Dialog(this, R.style.Theme_Dialog);
            feeDialog.setContentView(R.layout.callkit_dialog_call_fee);
            feeDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feeDialog.dismiss();
                }
            });
            feeDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the userInfo field at click time, so the dialog built once still calls
                    // the current user.
                    CallActions.callUser(UserFeedActivity.this, userInfo);
                    // The checkbox opts out of future reminders only when the user confirms with
                    // ok; cancel leaves the setting unchanged.
                    if(((CheckBox)feeDialog.findViewById(R.id.cb)).isChecked()){
                        AccountStore.setShowFeeReminder(UserFeedActivity.this, false);
                    }
                    feeDialog.dismiss();
                }
            });
        }

        TextView hint = feeDialog.findViewById(R.id.hint);
        // The fee is formatted into the prompt string, then SpanUtil styles the price at
        // priceTextSize.
        final String text = getString(R.string.callkit_call_fee_prompt, fee);
        hint.setText(SpanUtil.createPriceSpan(getResources(), text, priceTextSize));
        feeDialog.show();
    }

    @Override
    public View getScrollableView() {
        // ScrollableLayout asks the selected fragment for its scrolling view; fragments is built
        // in onCreate before this container is registered.
        return fragments[currentPage].getScrollableView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_user_feed);

        avatarView = findViewById(R.id.user_header_sdv_avatar);
        headerView = findViewById(R.id.header);
        signView = findViewById(R.id.user_header_tv_sign);
        scrollLayout = findViewById(R.id.scrollView);
        roleView = findViewById(R.id.tv_role);
        idView = findViewById(R.id.user_header_tv_id);
        areaView = findViewById(R.id.tv_area);
        nicknameView = findViewById(R.id.user_header_tv_nickname);
        vipView = findViewById(R.id.user_header_iv_vip);
        genderView = findViewById(R.id.iv_gender);
        viewPager = findViewById(R.id.user_viewpager);
        tabIndicator = findViewById(R.id.user_tabs);
        refreshLayout = findViewById(R.id.refresh);
        callButton = findViewById(R.id.call);
        priceTextSize = (int) getResources().getDimension(R.dimen.x40);

        // Must run before the fragments are created, since new fragments are built from userInfo.
        readIntentExtras();

        fragments = new BaseFragment[2];
        // On recreation the fragment manager already holds both fragments, so they are fetched by
        // the keys onSaveInstanceState wrote instead of being created again.
        if (savedInstanceState != null) {
            outputPath = savedInstanceState.getString("output");
            fragments[0] = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment:info");
            fragments[1] = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment:moment");
        } else {
            fragments[0] = UserInfoFragment.newInstance(userInfo);
            fragments[1] = MomentsFragment.newInstance(userInfo.user_id);
        }

        // The adapter shares this same array, so getFragment and fragments[currentPage] refer to
        // the same instances.
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tabIndicator.setOnPageChangeListener(this);
        tabIndicator.setOnTabClickListener(new TabPagerIndicator.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Clicking the already-selected tab reloads that tab's fragment.
                if(position == currentPage){
                    pagerAdapter.getFragment(currentPage).onLazyLoad();
                }
            }
        });
        // Opens on the moments tab to match currentPage's starting value.
        tabIndicator.setCurrentItem(currentPage);
        scrollLayout.getHelper().setScrollableContainer(this);

        initContent();

        findViewById(R.id.user_header_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 菜单点击
        findViewById(R.id.header_tv_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuPopup != null) {
                    menuPopup.show();
                }
            }
        });

        // 点击头像查看大图
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar opens in the atlas with a fixed 512 by 512 size.
                openImageAtlas(new ImageInfo(512,512,userInfo.avatar));
            }
        });

        // 给对方打电话，显示费用提示
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("sdk_feed_call");
                // Guests go to goLogin; for other users nothing happens unless userInfo.live is
                // set.
                if (UserInfo.MINE.isGuest()) {
                    goLogin();
                } else {
                    if (userInfo.live != null) {
                        // Shows the reminder with live.fee_standard unless the user has opted out
                        // through the dialog's checkbox.
                        if (AccountStore.shouldShowFeeReminder(UserFeedActivity.this)) { // 是否需要费用提示
                            showCallFeeDialog(userInfo.live.fee_standard);
                        } else {
                            CallActions.callUser(UserFeedActivity.this, userInfo);
                        }
                    }
                }
            }
        });
    }

    // 跳转登录
    public void goLogin() {
        CallActions.dispatchRecharge(this);
    }


    @Override
    protected void onDestroy() {
        // Disposes and clears each pending request so no response callback runs against a
        // destroyed activity.
        for (int i = 0; i < disposables.length; i++) {
            if (disposables[i] != null) {
                disposables[i].dispose();
                disposables[i] = null;
            }
        }
        super.onDestroy();
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float offset, int pixelOffset) {

    }

    @Override
    public void onPageSelected(int position) {
        // Pull-to-refresh is on only for the moments tab (index 1); switching to the info tab
        // turns it off.
        if(position != currentPage){
            currentPage = position;
            refreshLayout.setEnabled(currentPage == 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores both fragments under the keys onCreate reads back when restoring.
        if (fragments != null) {
            getSupportFragmentManager().putFragment(outState, "fragment:info", fragments[0]);
            getSupportFragmentManager().putFragment(outState, "fragment:moment", fragments[1]);
        }
        outState.putString("output", outputPath);
    }

    @Override
    public void onViewEvent(int event, Object data) {
        // Any view event from a fragment stops the refresh spinner, whatever the event or data.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Serves the activity's fixed fragment array; getItem returns the existing instance rather
     * than building a new one.
     */
    private class FragmentAdapter extends FragmentPagerAdapter {
        private final BaseFragment[] fragments;

        public FragmentAdapter(FragmentManager fm, BaseFragment[] fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so FragmentPagerAdapter's fragment tags stay stable per tab.
            return position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled 资料 (profile) and every other position 动态 (moments).
            return position == 0 ? "资料" : "动态";
        }

        public BaseFragment getFragment(int position) {
            return fragments[position];
        }
    }

    public void showToast(String msg, int duration) {
        ToastUtils.showToast(this, msg, duration);
    }
}
