/*
 * Login screen that validates the entered username and password and signs in through up to three
 * chained network steps. If no auth token is cached in AuthPrefs, it first fetches one and stores
 * the token and user id. It then sends the login with the hashed password. On success it refreshes
 * user info to decide whether the profile still needs filling. pendingRequest holds whichever step
 * is in flight, so cancelling the progress dialog or destroying the fragment disposes it, and
 * results reach the host as dispatchViewEvent page codes.
 */
package com.calnotix.accounting.auth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.accounting.R;
import com.calnotix.accounting.bean.AuthInfo;
import com.calnotix.accounting.bean.AuthResp;
import com.calnotix.accounting.bean.IntentExtra;
import com.calnotix.accounting.http.AuthService;
import com.calnotix.accounting.prefs.AuthPrefs;
import com.calnotix.accounting.util.PasswordValidator;
import com.calnotix.callkit.base.BaseFragment;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.sdk.ResultObserver;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.disposables.Disposable;

public class LoginFragment extends BaseFragment {

    /**
     * Cached token and user id, loaded from AuthPrefs when the view is created and replaced when a
     * new token is fetched.
     */
    private String credential, userId;
    /**
     * At most one request is held at a time. Each step clears it on completion, and the next step
     * assigns it.
     */
    private Disposable pendingRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        credential = AuthPrefs.getAuthToken(getHostContext());
        userId = AuthPrefs.getAuthId(getHostContext());

        final TextView usernameView = view.findViewById(R.id.username);
        final TextView passwordView = view.findViewById(R.id.password);

        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = usernameView.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.showToast(getHostContext(), R.string.hint_username, Toast.LENGTH_SHORT);
                    return;
                }
                String password = passwordView.getText().toString().trim();
                // Both fields are trimmed first, so a password of only spaces counts as empty. An
                // invalid password shows the same hint as an empty one.
                if (!TextUtils.isEmpty(password) && PasswordValidator.isValidPassword(password)) {
                    doLogin(username,password);
                } else {
                    ToastUtils.showToast(getHostContext(), R.string.hint_password, Toast.LENGTH_SHORT);
                }
            }
        });
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dispatchViewEvent(IntentExtra.AUTH_REGISTER, null);
            }
        });
        view.findViewById(R.id.forget).setOnClickListener(new View.OnClickListener() {

            @Override
             public void onClick(View v) {
                dispatchViewEvent(IntentExtra.AUTH_FORGET, null);
            }
        });
    }

    public void doLogin(final String username, final String password) {
        // The dialog is indeterminate and cancelable, so cancelling it triggers the listener
        // below, which disposes the pending request.
        final ProgressDialog progressDialog = ProgressDialog.show(
                getHostContext(), "", "正在登录，请稍候...", true, true);

        // Example: on the first login credential is null, so the token step runs and stores its
        // result. On later logins the cached token skips straight to performLogin.
        if (TextUtils.isEmpty(credential)) {
            pendingRequest = ResponseObserver.applySchedulers(AuthService.API.getAuthToken())
                    .subscribeWith(new ResponseObserver<AuthResp<UserInfo>>() {

                        @Override
                        protected void onResult(AuthResp<UserInfo> result, ResultCode error) {
                            pendingRequest = null;
                            if (result != null && result.data != null) {

                                credential = result.data.credential;
                                AuthPrefs.setAuthToken(getHostContext(), credential);

                                userId = result.data.user_id;
                                AuthPrefs.setAuthId(getHostContext(), userId);
                                performLogin(username, password, progressDialog);
                            } else {
                                // A failure here ends the chain, so the dialog is dismissed and
                                // performLogin is never reached.
                                progressDialog.dismiss();
                                ToastUtils.showToast(getHostContext(), "登录失败", Toast.LENGTH_SHORT);
                            }
                        }
                    });
        } else {
            performLogin(username, password, progressDialog);
        }
        // Registered after the first request is already assigned, so a cancel disposes whichever
        // step is current when it happens.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (pendingRequest != null) {
                    pendingRequest.dispose();
                    pendingRequest = null;
                }
            }
        });
    }

    public void performLogin(final String username, String password, final ProgressDialog progressDialog) {

        // Disposes any earlier request still running so that two logins are never in flight. After
        // the token step it is already null.
        if (pendingRequest != null) {
            pendingRequest.dispose();
        }
        // The shared user is stamped with the cached token and id before the login call. A
        // successful login then replaces the whole object with the server's result.
        UserInfo.MINE.credential = credential;
        UserInfo.MINE.user_id = userId;
        pendingRequest = ResponseObserver.applySchedulers(
                AuthService.API.login(new AuthInfo(username, CryptoUtil.hashString(password)))
        ).subscribeWith(new ResponseObserver<AuthResp<UserInfo>>() {

            @Override
            protected void onResult(AuthResp<UserInfo> result, ResultCode error) {
                pendingRequest = null;
                progressDialog.dismiss();

                if (result != null && result.data != null) {
                    UserInfo.MINE = result.data;
                    checkLogin();
                } else  if (result != null) {
                    ToastUtils.showToast(getHostContext(), result.message, Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.showToast(getHostContext(), "登录失败", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (pendingRequest != null) {
            pendingRequest.dispose();
            pendingRequest = null;
        }
        super.onDestroy();
    }

    public void checkLogin() {
        pendingRequest = SdkHelper.refreshUserInfo(new ResultObserver<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                // A failed or null refresh, or a guest account, clears the avatar and nickname and
                // sends the user to the profile page to add them. Otherwise AUTH_FINISH lets the
                // activity post the update and close.
                if (result == null || !result || UserInfo.MINE.isGuest()) {
                    UserInfo.MINE.avatar = null;
                    UserInfo.MINE.nickname = null;
                    dispatchViewEvent(IntentExtra.AUTH_PROFILE, null);
                } else {
                    ToastUtils.showToast(getHostContext(), "登录成功", Toast.LENGTH_SHORT);
                    dispatchViewEvent(IntentExtra.AUTH_FINISH, null);
                }
            }
        });
    }
}
