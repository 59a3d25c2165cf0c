/*
 * Waiting screen for a random call: it shows an icon for the chosen gender filter and reports the
 * hang-up button to the host activity.
 */
package com.calnotix.callkit.call.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.call.bean.RandomSelection;
import com.calnotix.callkit.util.ToastUtils;

public class RandomCallFragment extends CallBaseFragment {

    private ImageView genderIcon;
    private RandomSelection selection;

    /**
     * The selection is carried in the arguments under "sel", which onCreate reads back, so it
     * survives fragment re-creation.
     */
    public static RandomCallFragment newInstance(RandomSelection selection) {
        RandomCallFragment fragment = new RandomCallFragment();
        Bundle args = new Bundle();
        args.putParcelable("sel", selection);
        fragment.setArguments(args);
        return fragment;
    }

    // 创建界面
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callkit_call_random_view, container, false);
    }

    @Override
    public void onBackPressed() {
        // Only shows a toast; leaving the screen is left to the host.
        ToastUtils.showToast(getActivity(),"再按一次取消呼叫",Toast.LENGTH_SHORT);
    }

    // 创建时读取选择条件
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selection = getArguments().getParcelable("sel");
    }

    // 界面创建完成
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        genderIcon = rootView.findViewById(R.id.iv_gender);
        // gender 0 shows the all icon, 1 male, and any other value female; selection must have
        // come from newInstance, or this line fails on null.
        genderIcon.setImageResource(selection.gender == 0 ? R.drawable.callkit_all_selected : (selection.gender == 1 ? R.drawable.callkit_male : R.drawable.callkit_female));
        rootView.findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hang-up sends CALL_CHOICE, not CALL_HANGUP, with no argument.
                dispatchViewEvent(CallBaseFragment.ViewEvent.CALL_CHOICE, null);
            }
        });
    }
}
