package com.calnotix.callkit.call.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnotix.callkit.AppResources;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.util.ToastUtils;

/**
 * Waiting screen for a random call. It shows the chosen gender filter and offers a way to stop.
 */
public class RandomCallFragment extends CallBaseFragment {

    private ImageView genderIcon;
    private RandomSelection selection;

    public static RandomCallFragment newInstance(RandomSelection selection) {
        RandomCallFragment fragment = new RandomCallFragment();
        Bundle args = new Bundle();
        args.putParcelable("sel", selection);
        fragment.g(args);
        return fragment;
    }

    // 创建界面
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(AppResources.Layout.callkit_call_random_view, container, false);
        return rootView;
    }

    @Override
    public void onBackPressed() {
        ToastUtils.showToast(m(),"再按一次取消呼叫",Toast.LENGTH_SHORT);
    }

    // 创建时读取选择条件
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Unlike RandomSelectFragment there is no file or default fallback, so newInstance must be
        // given a selection.
        selection = j().getParcelable("sel");
    }

    // 界面创建完成
    @Override
    public void a(View rootView, Bundle savesInstanceState) {
        super.a(rootView, savesInstanceState);
        genderIcon = (ImageView) rootView.findViewById(AppResources.Id.iv_gender);
        // Same mapping as the selection screen: 0 all, 1 male, any other value female.
        genderIcon.setImageResource(selection.gender == 0 ? AppResources.Drawables.callkit_all_selected : (selection.gender == 1 ? AppResources.Drawables.callkit_male : AppResources.Drawables.callkit_female));
        rootView.findViewById(AppResources.Id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hang-up button reports CALL_CHOICE rather than CALL_HANGUP, so the host
                // receives a different event than the selection screen's back button sends.
                dispatchViewEvent(CallBaseFragment.ViewEvent.CALL_CHOICE, null);
            }
        });
    }
}
