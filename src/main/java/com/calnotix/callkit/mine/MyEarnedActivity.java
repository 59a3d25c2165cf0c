/*
 * Shows the signed-in user's total, call and gift earnings from one server request started in
 * onCreate and cancelled in onDestroy. The request runs on an io thread and its reply arrives on
 * the main thread through ResponseObserver, which is why onResult can set the TextViews directly.
 */
package com.calnotix.callkit.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.R;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.EarnedInfo;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.disposables.Disposable;

/**
 * What the signed-in user has earned, as the server holds it.
 */
public class MyEarnedActivity extends BaseActivity {
    private Disposable request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_earned);
        setToolbarTitle("我的收益");
        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        request = ResponseObserver.applySchedulers(DataService.API.getEarnings())
                .subscribeWith(new ResponseObserver<RespInfo<EarnedInfo, Object>>() {
                    @Override
                    protected void onResult(RespInfo<EarnedInfo, Object> result, ResultCode code) {
                        // The figures show whenever the reply has data, whatever its code; a null
                        // reply (a failure) or a reply without data gives a toast instead.
                        if (result != null && result.data != null && result.data.result != null) {
                            ((TextView) findViewById(R.id.tv_total)).setText(String.valueOf(result.data.result.total));
                            ((TextView) findViewById(R.id.tv_call)).setText(String.valueOf(result.data.result.call));
                            ((TextView) findViewById(R.id.tv_gift)).setText(String.valueOf(result.data.result.gift));
                        } else {
                            // NETWORK means the server was not reached; SUCCESS without data and
                            // SERVER both show the server error text.
                            ToastUtils.showToast(MyEarnedActivity.this, getString(code == ResultCode.NETWORK
                                    ? R.string.network_error_msg : R.string.server_error_msg), Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Disposing drops a reply that arrives later, so onResult never touches the views of a
        // destroyed activity.
        request.dispose();
        super.onDestroy();
    }
}
