/*
 * Shows the signed-in user's profile or, for a guest, a login prompt, along with entry points to
 * books, categories, settings and a horizontal fuli list. The displayed user is UserInfo.MINE as
 * captured in currentUser. onResume and setUserVisibleHint capture it again and refresh, so the
 * page follows logins and logouts made elsewhere. refreshUserInfo switches the views between the
 * two states. On its first non-guest run it builds the fuli adapter and requests the data with
 * SdkHelper.getLatestUsers. All clicks go through onClick by view id.
 */
package com.calnotix.accounting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calnotix.accounting.R;
import com.calnotix.accounting.auth.LoginActivity;
import com.calnotix.accounting.base.BaseFragment;
import com.calnotix.accounting.bean.IntentExtra;
import com.calnotix.accounting.main.SettingsActivity;
import com.calnotix.accounting.widgets.GridSpacingDecoration;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.sdk.ResultCallback;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.callkit.util.ImageUtil;

import java.util.List;

public class MineFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * The UserInfo.MINE object captured at the last refresh. setUserVisibleHint compares it by
     * identity to notice that a new object has replaced it.
     */
    private UserInfo currentUser;

    private TextView nicknameView;
    private TextView idView;
    private TextView loginView;
    private SimpleDraweeView avatarView;

    private RecyclerView fuliRecycler;
    private FuliAdapter fuliAdapter;
    /**
     * Container of the fuli list. It is hidden for guests and opens FuliActivity when clicked.
     */
    private View fuliView;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fr_user_page;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.page_back).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.page_title)).setText("我的");

        nicknameView = findView(R.id.tv_nickname);
        idView = findView(R.id.tv_id);
        loginView = findView(R.id.tv_login);

        avatarView = findView(R.id.avatar);

        fuliView = findView(R.id.fuli);
        fuliRecycler = findView(R.id.rv_fuli);

        // Must be set before refreshUserInfo, which reads it.
        currentUser = UserInfo.MINE;

        view.findViewById(R.id.login).setOnClickListener(this);
        view.findViewById(R.id.book_manager).setOnClickListener(this);
        view.findViewById(R.id.category_manager).setOnClickListener(this);
        view.findViewById(R.id.settings).setOnClickListener(this);


        refreshUserInfo();
    }

    private void refreshUserInfo()
    {
        // Signed-in state: profile text and the fuli list are shown and the login prompt is
        // hidden.
        if (!currentUser.isGuest())
        {
            nicknameView.setVisibility(View.VISIBLE);
            idView.setVisibility(View.VISIBLE);
            loginView.setVisibility(View.GONE);

            nicknameView.setText(currentUser.nickname);
            // The user number is shown after a fixed label.
            idView.setText("用户号：" + currentUser.user_no);
            ImageUtil.loadImage(avatarView, currentUser.avatar);


            fuliView.setVisibility(View.VISIBLE);
            // The adapter, its decoration and item listener and the latest-users request are
            // created only once. Later refreshes reuse them.
            if (fuliAdapter==null)
            {
                // Starts with no items; the getLatestUsers callback fills it in later.
                fuliAdapter = new FuliAdapter(null);
                fuliRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.x20), 0, false));
                fuliRecycler.addOnItemTouchListener(new OnItemClickListener()
                {
                    @Override
                    public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position)
                    {
                        // Every item opens the same FuliActivity; the position is ignored.
                        startActivity(new Intent(getContext(),FuliActivity.class));
                    }
                });
                SdkHelper.getLatestUsers(new ResultCallback<List<UserInfo>>()
                {
                    @Override
                    public void onResult(List<UserInfo> results)
                    {
                        // Replaces the adapter's list with the users returned.
                        fuliAdapter.setNewData(results);
                    }
                });
            }
            // The layout manager and adapter are set again on every non-guest refresh, so the list
            // is attached even when the first refresh was a guest one.
            fuliRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            fuliRecycler.setAdapter(fuliAdapter);
            // Handled by the fuli case in onClick.
            fuliView.setOnClickListener(this);
        } else
        {
            avatarView.setImageURI("");
            // Guest state: only the login prompt stays visible, and the profile text and the fuli
            // list are hidden.
            nicknameView.setVisibility(View.GONE);
            idView.setVisibility(View.GONE);
            loginView.setVisibility(View.VISIBLE);

            fuliView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            // isResumed keeps this from running before onViewCreated has found the views that
            // refreshUserInfo uses. The identity check skips the refresh when the same user object
            // is still current. If the page becomes visible while not resumed, onResume does the
            // refresh instead.
            if (isResumed() && currentUser != UserInfo.MINE)
            {
                currentUser = UserInfo.MINE;
                refreshUserInfo();
            }
        }
    }

    private void openLogin()
    {
        // Guests are sent to log in and signed-in users to their profile; the choice is passed
        // under KEY_LOGIN.
        startActivity(new Intent(getContext(), LoginActivity.class).putExtra(IntentExtra.KEY_LOGIN,currentUser.isGuest()?IntentExtra.AUTH_LOGIN:IntentExtra.AUTH_PROFILE));
    }

    @Override
    public void onClick(View v)
    {
        // Clicks on ids with no case here do nothing.
        switch (v.getId())
        {
            case R.id.login:
                openLogin();
                break;
            case R.id.book_manager:
                startActivity(new Intent(getContext(), BookManagerActivity.class));
                break;
            case R.id.category_manager:
                startActivity(new Intent(getContext(), CategoryManagerActivity.class));
                break;

            case R.id.settings:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                break;
            case R.id.fuli:
                startActivity(new Intent(getContext(), FuliActivity.class));
                break;

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // UserInfo.MINE may have been replaced (login, logout) or edited in place (the profile
        // page), so the profile views are rebound.
        if (getUserVisibleHint())
        {
            currentUser = UserInfo.MINE;
            refreshUserInfo();
        }
    }

    /**
     * Binds each user to a row showing nickname and avatar. It is static, so it keeps no reference
     * to the fragment.
     */
    private static class FuliAdapter extends BaseQuickAdapter<UserInfo,BaseViewHolder>
    {

        public FuliAdapter(List<UserInfo> data)
        {
            super(R.layout.item_fuli, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, UserInfo item)
        {
            bindUser(helper,item);
        }

        protected void bindUser(BaseViewHolder helper, UserInfo userInfo)
        {
            helper.setText(R.id.nickname,userInfo.nickname);
            ImageUtil.loadImage(helper.getView(R.id.avatar), userInfo.avatar);
        }
    }
}
