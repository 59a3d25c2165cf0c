/*
 * Drives a phone-number form that either registers a new account or sets a new password, depending
 * on the boolean passed to newInstance. Tapping the code button may first fetch and store an auth
 * token. It then asks the server to send an SMS code and starts a 60-second countdown on that
 * button. Tapping commit checks the three fields and sends the hashed password with the username
 * and code. On success the returned user replaces UserInfo.MINE and a view event is dispatched to
 * the host. Pending calls sit in a three-slot array that onDestroyView disposes.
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
import com.calnotix.callkit.util.CryptoUtil;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class RegisterFragment extends BaseFragment {
    /**
     * 当前是否是设置密码
     * true=设置，false=注册
     */
    private boolean resetMode;
    /**
     * Slot 0 holds the register or reset call, slot 1 the token fetch or code request, which run
     * one after the other, and slot 2 the countdown. A slot is nulled when its call finishes, so
     * later code can tell that nothing is pending.
     */
    private final Disposable[] requestHandles = new Disposable[3];
    /**
     * Loaded from AuthPrefs in onViewCreated and refreshed when a token is fetched. sendAuthCode
     * copies both values into UserInfo.MINE before each code request.
     */
    private String savedCredential;
    private String savedUserId;


    /**
     * The flag is stored under the "reset" key so it survives fragment recreation and is read back
     * in onViewCreated. True gives the password reset form, false the registration form.
     */
    public static RegisterFragment newInstance(boolean isSetupPassword) {
        Bundle args = new Bundle();
        args.putBoolean("reset", isSetupPassword);
        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 加载注册页面布局
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    /**
     * 初始化输入框和按钮事件
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments resetMode keeps its default false, so the fragment behaves as
        // registration.
        Bundle bundle = getArguments();
        if (bundle != null) {
            resetMode = bundle.getBoolean("reset");
        }

        // Either value may be empty; requestAuthCode treats an empty credential as the signal to
        // fetch a new token first.
        savedCredential = AuthPrefs.getAuthToken(getContext());
        savedUserId = AuthPrefs.getAuthId(getContext());

        final TextView usernameView = view.findViewById(R.id.username);
        final TextView passwordView = view.findViewById(R.id.password);
        final TextView codeView = view.findViewById(R.id.code);
        // Prefills the username with the current user's mobile number.
        usernameView.setText(UserInfo.MINE.mobile);

        TextView commitButton = view.findViewById(R.id.commit);
        view.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in the order username, code, password; the first empty or
                // invalid one shows its hint toast and stops the submit.
                String username = usernameView.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.showToast(getContext(), R.string.hint_username, Toast.LENGTH_SHORT);
                    return;
                }

                String code = codeView.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.showToast(getContext(), R.string.hint_code, Toast.LENGTH_SHORT);
                    return;
                }

                String password = passwordView.getText().toString().trim();
                // Input is trimmed before validation, so surrounding spaces are dropped rather
                // than rejected, e.g. " abc123 " is accepted as "abc123".
                if (TextUtils.isEmpty(password) || !PasswordValidator.isValidPassword(password)) {
                    ToastUtils.showToast(getContext(), R.string.hint_password, Toast.LENGTH_SHORT);
                    return;
                }

                if (resetMode) {
                    resetPassword(username, password, code);
                } else {
                    register(username, password, code);
                }
            }
        });

        View authCodeView = view.findViewById(R.id.auth);
        authCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username is needed to request a code. The tapped view is passed on so
                // the request can disable it and run the countdown on it.
                String username = usernameView.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.showToast(getContext(), R.string.hint_username, Toast.LENGTH_SHORT);
                    return;
                }
                requestAuthCode((TextView) v, username);
            }
        });

        // Only in registration mode is the agreement view made visible and the commit button
        // relabelled.
        if (!resetMode) {
            view.findViewById(R.id.agreement).setVisibility(View.VISIBLE);
            commitButton.setText(R.string.act_register);
        }
    }

    /**
     * 开始60秒的重新获取倒数
     */
    protected void startCountdown(final TextView view) {
        // The first interval tick arrives after one second with value 0 and shows 59. Tick 58
        // shows 1, and tick 59, sixty seconds in, restores the button, so the label runs from 60
        // down to 1.
        view.setText("60");
        view.setEnabled(false);
        requestHandles[2] = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    final int countdownSeconds = 59;

                    @Override
                    public void accept(@NonNull Long tick) throws Exception {
                        if (tick < countdownSeconds) {
                            view.setText(String.valueOf(countdownSeconds - tick));
                        } else {
                            view.setEnabled(true);
                            view.setText(R.string.get_code);
                            // Disposing inside its own callback stops further ticks. Nulling the
                            // slot lets onDestroyView() skip it.
                            if (requestHandles[2] != null) {
                                requestHandles[2].dispose();
                                requestHandles[2] = null;
                            }
                        }

                    }
                });
    }

    /**
     * 向服务器请求发送手机验证码
     */
    public void requestAuthCode(final TextView view, final String mobile) {
        // The button stays disabled until sending fails or is cancelled, or the countdown ends, so
        // repeated taps cannot queue duplicate requests.
        view.setEnabled(false);
        // Any earlier token or code request still pending is disposed, so only the newest one can
        // update the button and dialog.
        view.setText(R.string.sending);
        if (requestHandles[1] != null) {
            requestHandles[1].dispose();
        }

        // The dialog is indeterminate and cancelable; cancelling runs the listener set below.
        final ProgressDialog dialog = ProgressDialog.show(getContext(), "", "正在获取验证码，请稍候...", true, true);
        dialog.setOwnerActivity(getActivity());
        // With no stored credential a token is fetched first, and its credential and user id are
        // saved to prefs and to the fields before the code is sent. The same dialog stays open
        // across both calls.
        if (TextUtils.isEmpty(savedCredential)) {
            requestHandles[1] = ResponseObserver.applySchedulers(AuthService.API.getAuthToken())
                    .subscribeWith(new ResponseObserver<AuthResp<UserInfo>>() {
                        @Override
                        protected void onResult(AuthResp<UserInfo> authAuthResp, ResultCode resultCode) {
                            requestHandles[1] = null;

                            // A missing body or missing data counts as failure: the dialog closes
                            // and the button is restored so the user can try again.
                            if (authAuthResp == null || authAuthResp.data == null) {
                                dialog.dismiss();
                                view.setEnabled(true);
                                view.setText(R.string.get_code);
                                ToastUtils.showToast(RegisterFragment.this.getContext(), "发送失败", Toast.LENGTH_SHORT);
                            } else {
                                AuthPrefs.setAuthToken(RegisterFragment.this.getContext(), savedCredential = authAuthResp.data.credential);
                                AuthPrefs.setAuthId(RegisterFragment.this.getContext(), savedUserId = authAuthResp.data.user_id);
                                sendAuthCode(view, mobile, dialog);
                            }
                        }
                    });
        } else {
            sendAuthCode(view, mobile, dialog);
        }

        // Cancelling disposes whichever request is in slot 1, the token fetch or the code request,
        // and restores the button label and state.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (requestHandles[1] != null) {
                    requestHandles[1].dispose();
                    requestHandles[1] = null;
                }
                // As on a failed send, the button is ready for another request.
                view.setEnabled(true);
                view.setText(R.string.get_code);
                UserInfo.MINE.credential = UserInfo.MINE.user_id;
            }
        });
    }

    /**
     * 向服务器请求发送手机验证码
     */
    protected void sendAuthCode(final TextView view, final String mobile, final ProgressDialog dialog) {
        // The saved credential and user id are placed on UserInfo.MINE before the request is
        // built.
        UserInfo.MINE.credential = savedCredential;
        UserInfo.MINE.user_id = savedUserId;
        // The second argument is true when registering and false when resetting.
        requestHandles[1] = ResponseObserver.applySchedulers(AuthService.API.fetchAuthCode(mobile, !resetMode))
                .subscribeWith(new ResponseObserver<AuthResp<Boolean>>() {
                    @Override
                    protected void onResult(AuthResp<Boolean> booleanAuthResp, ResultCode resultCode) {
                        // The dialog is closed on both success and failure.
                        dialog.dismiss();
                        requestHandles[1] = null;
                        // Success needs data to be exactly Boolean true; null data or false goes
                        // to the failure branch.
                        if (booleanAuthResp != null && booleanAuthResp.data != null && booleanAuthResp.data) {
                            ToastUtils.showToast(RegisterFragment.this.getContext(), "发送成功", Toast.LENGTH_SHORT);
                            startCountdown(view);
                        } else {
                            view.setEnabled(true);
                            view.setText(R.string.get_code);
                            // A response whose code is anything other than 10000 shows the
                            // server's message. A null response, or code 10000 without true data,
                            // shows the generic failure text.
                            if (booleanAuthResp != null && booleanAuthResp.code != 10000) {
                                ToastUtils.showToast(RegisterFragment.this.getContext(), booleanAuthResp.message, Toast.LENGTH_SHORT);
                            } else {
                                ToastUtils.showToast(RegisterFragment.this.getContext(), "发送失败", Toast.LENGTH_SHORT);
                            }
                            UserInfo.MINE.credential = UserInfo.MINE.user_id;
                        }
                    }
                });
    }

    /**
     * 重设置密码
     */
    public void resetPassword(String username, String password, String code) {
        // Tapping submit again disposes the previous register or reset call, so only the latest
        // result is handled.
        if (requestHandles[0] != null) {
            requestHandles[0].dispose();
        }
        // Only the CryptoUtil.hashString result goes into AuthInfo, not the typed password.
        String payload = CryptoUtil.hashString(password);
        requestHandles[0] = ResponseObserver
                .applySchedulers(AuthService.API.resetPassword(new AuthInfo(username, payload, code)))
                .subscribeWith(new ResponseObserver<AuthResp<UserInfo>>() {
                    @Override
                    protected void onResult(AuthResp<UserInfo> authAuthResp, ResultCode resultCode) {
                        requestHandles[0] = null;
                        if (authAuthResp == null || authAuthResp.data == null) {
                            ToastUtils.showToast(RegisterFragment.this.getContext(), "设置失败", Toast.LENGTH_SHORT);
                        } else {
                            // The returned user replaces UserInfo.MINE, then AUTH_FINISH is
                            // dispatched to the host.
                            UserInfo.MINE = authAuthResp.data;
                            ToastUtils.showToast(RegisterFragment.this.getContext(), "设置成功", Toast.LENGTH_SHORT);
                            dispatchViewEvent(IntentExtra.AUTH_FINISH, null);
                        }
                    }
                });
    }

    /**
     * Same flow as resetPassword but against the register endpoint, with a failure toast when the
     * body or data is missing. On success the new user's nickname and avatar are cleared before
     * AUTH_PROFILE is dispatched.
     */
    public void register(String username, String password, String code) {
        if (requestHandles[0] != null) {
            requestHandles[0].dispose();
        }
        String payload = CryptoUtil.hashString(password);
        requestHandles[0] = ResponseObserver
                .applySchedulers(AuthService.API.register(new AuthInfo(username, payload, code)))
                .subscribeWith(new ResponseObserver<AuthResp<UserInfo>>() {
                    @Override
                    protected void onResult(AuthResp<UserInfo> authAuthResp, ResultCode resultCode) {
                        requestHandles[0] = null;
                        if (authAuthResp == null || authAuthResp.data == null) {
                            ToastUtils.showToast(RegisterFragment.this.getContext(), R.string.register_failed, Toast.LENGTH_SHORT);
                        } else {
                            UserInfo.MINE = authAuthResp.data;
                            UserInfo.MINE.nickname = null;
                            UserInfo.MINE.avatar = null;
                            dispatchViewEvent(IntentExtra.AUTH_PROFILE, null);
                        }
                    }
                });
    }

    /**
     * 取消所有未完成的请求
     */
    @Override
    public void onDestroyView() {
        // Disposes and clears all three slots before calling super.onDestroyView().
        for (int i = 0; i < requestHandles.length; i++) {
            if (requestHandles[i] != null) {
                requestHandles[i].dispose();
                requestHandles[i] = null;
            }
        }
        super.onDestroyView();
    }
}
