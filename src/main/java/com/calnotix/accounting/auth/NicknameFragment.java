/*
 * Lets the user set the nickname on the shared UserInfo.MINE during profile completion. The field
 * starts with the current nickname. On commit a non-empty trimmed value is stored on MINE, and the
 * host is sent back to the profile page with AUTH_PROFILE, where LoginActivity builds a new
 * ProfileFragment.
 */
package com.calnotix.accounting.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.IntentExtra;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.util.ToastUtils;

public class NicknameFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nickname, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView nicknameView = view.findViewById(R.id.nickname);
        view.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String nickname = nicknameView.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtils.showToast(getHostContext(), R.string.nickname_empty, Toast.LENGTH_SHORT);
                } else {
                    // Stored in memory only; nothing is saved or sent here.
                    UserInfo.MINE.nickname = nickname;
                    dispatchViewEvent(IntentExtra.AUTH_PROFILE, null);
                }
            }
        });
        // Filled after the listener is set; a null nickname shows an empty field.
        nicknameView.setText(UserInfo.MINE.nickname);
    }
}
