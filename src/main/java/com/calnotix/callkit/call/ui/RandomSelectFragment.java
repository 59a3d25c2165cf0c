/*
 * Screen for choosing a gender filter before a random call and for starting it. The choice is
 * loaded in onCreate from the arguments, the private file call_choice.json or defaults, changed by
 * the three gender entries of a drop-down menu animated by toggleMenu, and saved back to that file
 * when the call starts. The start button checks guest status and the remaining random-call count
 * in UserInfo.MINE, fetching it with requestRandomInfo when absent, before sending CALL_RANDOM to
 * the host activity. A share dialog and a one-time tip dialog are built alongside.
 */
package com.calnotix.callkit.call.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.action.CallActions;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.RandomInfo;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.FileUtil;
import com.calnotix.callkit.util.JsonUtil;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class RandomSelectFragment extends CallBaseFragment {
    List<View> genderViews;
    TextView restText;
    private RandomSelection selection;
    /**
     * Full height of the open menu, read from a dimension resource in onViewCreated.
     */
    int menuHeight;
    /**
     * True once an opening animation has ended; flipped only in onAnimationEnd.
     */
    private boolean menuExpanded = false;
    private ValueAnimator menuAnimator;
    private Dialog tipDialog;
    private Disposable requestDisposable;
    private Dialog shareDialog;
    View selectionMenu;
    TextView selectedText;
    /**
     * Passes the selection under "call_choice"; a null selection makes onCreate fall back to the
     * saved file.
     */
    public static RandomSelectFragment newInstance(RandomSelection selection) {
        Bundle args = new Bundle();
        args.putParcelable("call_choice", selection);
        RandomSelectFragment fragment = new RandomSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateGenderSelection(){
        // Index in genderViews equals the gender value, 0 all, 1 male, 2 female, so the first
        // child of the chosen entry is disabled and the others enabled; for example gender 1
        // disables only the male entry.
        selectedText.setText(selection.gender == 0 ? "全部" : selection.gender == 1 ? "男生" : "女生");
        for (int i = 0; i < genderViews.size(); i++){
            ((ViewGroup)genderViews.get(i)).getChildAt(0).setEnabled(i != selection.gender);
        }
    }

    private void showTipDialog(){
        // Built once and kept; later calls only show it again.
        if (tipDialog == null){
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.callkit_dialog_xindong, null);
            tipDialog = new Dialog(getActivity(), R.style.Theme_Dialog);
            //点击确定按钮取消对话框
            View btnOk = view.findViewById(R.id.iv_confirm);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            });
            View btnClose = view.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            });
            tipDialog.setOwnerActivity(getActivity());
            tipDialog.setContentView(view);
        }

        tipDialog.show();

    }

    private void toggleMenu(){
        if (menuAnimator != null && menuAnimator.isRunning()){
            // Android's cancel also fires onAnimationEnd, flipping menuExpanded before startHeight
            // is read, so the new animation runs back from where the cancelled one would have
            // ended.
            menuAnimator.cancel();
        }
        // Animates to the other end: closed goes 0 to menuHeight, open goes menuHeight to 0, since
        // menuHeight minus startHeight is the opposite end.
        int startHeight = menuExpanded ? menuHeight : 0;
        menuAnimator = ValueAnimator.ofInt(startHeight, menuHeight - startHeight);
        menuAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The flag changes only when an animation ends, so during one it still holds the
                // old state.
                menuExpanded = !menuExpanded;
                selectionMenu.setVisibility(menuExpanded ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at start so an opening animation from height 0 is seen; a closing
                // one hides the menu again at the end.
                selectionMenu.setVisibility(View.VISIBLE);
            }
        });
        menuAnimator.setDuration(300).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                selectionMenu.getLayoutParams().height = (int) animation.getAnimatedValue();
                selectionMenu.requestLayout();
            }
        });
        menuAnimator.start();
    }

    private void startRandomCall(){
        // Saved before the event so the next onCreate without arguments restores this filter.
        FileUtil.writePrivateFile(getContext(), "call_choice.json", JsonUtil.toJson(selection));
        dispatchViewEvent(CallBaseFragment.ViewEvent.CALL_RANDOM, selection);
    }

    // 创建界面
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_call_random_select_view, container, false);
    }

    @Override
    public void onBackPressed() {
        ToastUtils.showToast(getActivity(),"再按一次退出心动",Toast.LENGTH_SHORT);
    }

    // 页面返回结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                // A successful return with request code 100 refetches the random info so the
                // remaining count and balance are current.
                case 100:
                    requestRandomInfo();
                    break;
            }
        }
    }

    // 创建时读取选择条件并准备分享对话框
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selection = getArguments().getParcelable("call_choice");
        // Fallback order: arguments, then the saved JSON file, then a fresh RandomSelection if
        // that yields null.
        if (selection == null){
            selection = JsonUtil.fromJson(FileUtil.readPrivateFile(getContext(), "call_choice.json"), RandomSelection.class);
            if (selection == null){
                selection = new RandomSelection();
            }
        }
        shareDialog = new Dialog(getContext(), R.style.Theme_AudioDialog);
        shareDialog.setContentView(R.layout.callkit_dialog_share_call);
        shareDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to recharge and the dialog stays open; others share a page URL
                // built from the base URL and their user_id, then the dialog closes.
                if (UserInfo.MINE.isGuest()){
                    CallActions.dispatchRecharge(getActivity());
                } else {
                    CallActions.shareWithImage(getActivity(), HttpManager.getBaseUrl() + "/static/share.html?userId=" + UserInfo.MINE.user_id, getString(R.string.callkit_share_title), getString(R.string.callkit_share_summary), BitmapFactory.decodeResource(getResources(), R.drawable.callkit_share_qrcode));
                    shareDialog.dismiss();
                }
            }
        });
        Window shareWindow = shareDialog.getWindow();
        if (shareWindow != null) {
            // Color 0 is fully transparent, so only the layout's own background shows.
            shareWindow.setBackgroundDrawable(new ColorDrawable(0));
        }
        shareDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
            }
        });
    }

    // 界面创建完成
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        selectionMenu = rootView.findViewById(R.id.selection_menu);
        restText = rootView.findViewById(R.id.tv_rest_random);
        selectedText = rootView.findViewById(R.id.tv_selected);

        genderViews = new ArrayList<>();
        genderViews.add(rootView.findViewById(R.id.sel_all));
        genderViews.add(rootView.findViewById(R.id.sel_male));
        genderViews.add(rootView.findViewById(R.id.sel_female));

        menuHeight = (int) getResources().getDimension(R.dimen.y536);
        updateGenderSelection();
        RandomInfo rinfo = UserInfo.MINE.random_info;
        // Shows 3 as the remaining count until random_info has been fetched.
        restText.setText(getString(R.string.callkit_random_rest, rinfo == null ? 3 : rinfo.limit));
        // First visit shows the tip dialog and records it; later visits open the gender menu
        // instead, as menuExpanded starts false.
        if (!AccountStore.hasShownRandomTip(getContext())){
            showTipDialog();
            AccountStore.setRandomTipShown(getContext(), true);
        } else {
            toggleMenu();
        }
        // 取消
        rootView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchViewEvent(CallBaseFragment.ViewEvent.CALL_HANGUP, null);
            }
        });
        // 操作菜单
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside closes an open menu but never opens it.
                if (menuExpanded){
                    toggleMenu();
                }
            }
        });

        // 分享
        rootView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示分享对话框
                shareDialog.show();
            }
        });
        // 性别选择menu
        rootView.findViewById(R.id.selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
        // 全部
        rootView.findViewById(R.id.sel_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each entry sets the value matching its index in genderViews, then toggles the
                // menu, which closes it when it is open.
                selection.gender = 0;
                updateGenderSelection();
                toggleMenu();
            }
        });
        rootView.findViewById(R.id.sel_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.gender = 1;
                updateGenderSelection();
                toggleMenu();
            }
        });
        // 女
        rootView.findViewById(R.id.sel_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.gender = 2;
                updateGenderSelection();
                toggleMenu();
            }
        });
        // 开始随机呼叫按钮
        rootView.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order of checks: guests go to recharge; with no random_info the info is fetched
                // and the call is not started, so the user presses again; otherwise the call
                // starts unless both limits are spent.
                if (UserInfo.MINE.isGuest()) {
                    CallActions.dispatchRecharge(getActivity());
                } else if (UserInfo.MINE.random_info == null){
                    // 请求次数限制
                    requestRandomInfo();
                } else {
                    // Recharge is required only when no free calls remain and balance is at most
                    // 200: limit 0 with balance 150 goes to recharge, limit 0 with balance 300 or
                    // limit 2 with any balance starts the call.
                    if (UserInfo.MINE.random_info.limit <= 0 && UserInfo.MINE.total_balance <= 200) {
                        // 去充值页面
                        CallActions.startRechargeFromFragment(RandomSelectFragment.this);
                    } else {
                        startRandomCall();
                    }
                }
            }
        });
    }

    private void requestRandomInfo(){
        // Disposing the earlier request keeps only the latest response updating the screen.
        if (requestDisposable != null){
            requestDisposable.dispose();
        }
        requestDisposable = ResponseObserver.applySchedulers(DataService.API.getRandomCallInfo())
                .subscribeWith(new ResponseObserver<RespInfo<RandomInfo, Object>>() {
                    @Override
                    protected void onResult(RespInfo<RandomInfo, Object> data, ResultCode code) {
                        if (data != null){
                            if (data.data != null && data.data.result != null){
                                // Both random_info and total_balance are refreshed from the
                                // response, feeding the start button's checks.
                                UserInfo.MINE.random_info = data.data.result;
                                UserInfo.MINE.total_balance = data.data.result.balance;
                                restText.setText(getString(R.string.callkit_random_rest, data.data.result.limit));
                            } else {
                                // A response without result shows the server's message, and
                                // random_info stays as it was.
                                showToast(data.message);
                            }
                        } else {
                            showToast(getString(R.string.server_error_msg));
                        }
                    }
                });
    }

    public void showToast(String msg){
        ToastUtils.showToast(getContext(),msg,Toast.LENGTH_SHORT);
    }

    // 界面销毁时取消请求
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending request is disposed so its callback does not touch restText after the view
        // is gone.
        if (requestDisposable != null){
            requestDisposable.dispose();
        }
    }
}
