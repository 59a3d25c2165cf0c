/*
 * Lets the signed-in user report another user, named by the "user_id" extra, from an entry point
 * given by the "source" extra. onCreate fetches the report reasons, appends one extra blank reason
 * as the last row and fills the adapter. The submit button checks the selection in onViewClicked
 * and sends the request that buildReportInfo builds. Both requests are kept in pendingRequests, so
 * cancelling the progress dialog or destroying the activity disposes them. Server code 80001 on
 * either request means the user was already reported and shows a dialog that closes the activity.
 */
package com.calnotix.callkit.feed;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calnotix.callkit.R;
import com.calnotix.callkit.base.BaseActivity;
import com.calnotix.callkit.bean.ReportInfo;
import com.calnotix.callkit.bean.ReportReason;
import com.calnotix.callkit.bean.ReportResult;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class ReportActivity extends BaseActivity {


    private ProgressDialog progressDialog;

    RecyclerView reasonList;
    private ReportAdapter reasonAdapter;

    /**
     * 被举报者
     */
    private String causeUserId;
    /**
     * 举报页面入口
     */
    private String source;

    /**
     * Slot 1 holds the reason fetch and slot 2 the submission; onDialogCancelled and onDestroy
     * dispose every non-null slot.
     */
    private final Disposable[] pendingRequests = new Disposable[3];

    private void showAlreadyReportedDialog(String msg) {
        // Not cancelable, so the only way out is the button, which finishes the activity.
        new AlertDialog.Builder(this).setTitle("已举报过了").setCancelable(false)
                .setMessage(msg).setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReportActivity.this.finish();
            }
        }).show();
    }


    private void initReasonList() {
        // Created only after the reasons arrive, so reasonAdapter stays null until then and
        // onViewClicked ignores taps.
        reasonAdapter = new ReportAdapter(null);
        reasonList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        reasonList.setAdapter(reasonAdapter);
    }

    private void submitReport() {
        showLoadingIndicator(true, "请稍后...");
        // A repeated submission disposes the previous one so only the latest response is handled.
        if (pendingRequests[2] != null) {
            pendingRequests[2].dispose();
        }
        pendingRequests[2] = ResponseObserver.applySchedulers(DataService.API.report(buildReportInfo())).subscribeWith(new ResponseObserver<RespInfo<Boolean, Object>>() {
            @Override
            protected void onResult(RespInfo<Boolean, Object> respInfo, ResultCode code) {
                showLoadingIndicator(false, "");
                if (respInfo != null) {
                    // Only an explicit true result counts as success and closes the page; a null
                    // response keeps the page open with the network error toast so the user can
                    // retry.
                    if (respInfo.data != null && respInfo.data.result != null && respInfo.data.result) {
                        showToast("举报成功", Toast.LENGTH_SHORT);
                        ReportActivity.this.finish();
                    } else {
                        if (respInfo.code == 80001) {
                            showAlreadyReportedDialog(respInfo.message);
                        } else {
                            showToast(respInfo.message, Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    showToast(getString(R.string.network_error_msg), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private ReportInfo buildReportInfo() {
        ReportInfo reportInfo = new ReportInfo();
        reportInfo.user_id = UserInfo.MINE.user_id;
        reportInfo.cause_user_id = causeUserId;
        reportInfo.source = source;
        reportInfo.cause = new ArrayList<>();
        ReportReason reason;
        // The last row is the blank reason appended in onCreate; if checked, its key goes into
        // remark instead of cause. For example, rows A (checked), B (unchecked) and the extra row
        // (checked, key "x") give cause [A.key] and remark "x".
        for (int i = 0; i < reasonAdapter.getItems().size(); i++) {
            reason = reasonAdapter.getItem(i);
            if (reason.isChecked) {
                if(i == (reasonAdapter.getItems().size() - 1)) {
                    reportInfo.remark = reason.key;
                } else {
                    reportInfo.cause.add(reason.key);
                }
            }
        }
        return reportInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        causeUserId = getIntent().getStringExtra("user_id");
        source = getIntent().getStringExtra("source");
        // Both extras are required; without either the activity closes before its layout is set.
        if (TextUtils.isEmpty(causeUserId) || TextUtils.isEmpty(source)) {
            finish();
            return;
        }

        setContentView(R.layout.callkit_activity_report);
        setToolbarTitle("举报");
        reasonList = findViewById(R.id.rv_reason);
        // The first fetch uses a non-cancelable dialog, so the user cannot dismiss it while the
        // reason list is still missing.
        showLoadingIndicator(true, "请稍等...", false);
        pendingRequests[1] = ResponseObserver.applySchedulers(DataService.API.getReportInfo(UserInfo.MINE.user_id)).subscribeWith(new ResponseObserver<RespInfo<ReportResult, Object>>() {
            @Override
            protected void onResult(RespInfo<ReportResult, Object> respInfo, ResultCode code) {
                showLoadingIndicator(false, "");
                if (respInfo != null) {
                    if (respInfo.data != null && respInfo.data.result != null && respInfo.data.result.cause_list != null) {
                        initReasonList();
                        // This blank reason becomes the last row, which buildReportInfo and
                        // onViewClicked treat differently from the server's reasons.
                        ReportReason reason = new ReportReason();
                        respInfo.data.result.cause_list.add(reason);
                        reasonAdapter.replaceItems(respInfo.data.result.cause_list);
                    } else {
                        if (respInfo.code == 80001) {
                            showAlreadyReportedDialog(respInfo.message);
                        } else {
                            showToast(respInfo.message, Toast.LENGTH_SHORT);
                            ReportActivity.this.finish();
                        }
                    }
                } else {
                    showToast(getString(R.string.network_error_msg), Toast.LENGTH_SHORT);
                    ReportActivity.this.finish();
                }
            }
        });


        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked();
            }
        });
        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        for (Disposable disposable : pendingRequests) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        super.onDestroy();
    }

    public void onDialogCancelled(DialogInterface dialog) {
        // Every slot is disposed and nulled, so cancelling the dialog abandons both the reason
        // fetch and any submission.
        for (int i = 0; i < pendingRequests.length; i++) {
            if (pendingRequests[i] != null) {
                pendingRequests[i].dispose();
                pendingRequests[i] = null;
            }
        }
    }

    public void onViewClicked() {
        if (reasonAdapter != null) {
            boolean hasChecked = false;
            // Only the first checked row decides: a regular row is enough, while the extra last
            // row counts only when its key is non-empty. With just the extra row checked and an
            // empty key, the toast is shown and nothing is sent.
            for (int i = 0; i < reasonAdapter.getItems().size(); i++) {
                ReportReason reason = reasonAdapter.getItem(i);
                if(reason.isChecked) {
                    if(i == reasonAdapter.getItems().size() - 1) {
                        hasChecked =!TextUtils.isEmpty(reason.key);
                    } else {
                        hasChecked = true;
                    }
                    break;
                }
            }
            if (!hasChecked) {
                showToast("请至少选择1条原因", Toast.LENGTH_SHORT);
                return;
            }
            submitReport();
        }
    }

    public void showLoadingIndicator(boolean show, String loadingText) {
        // This overload always makes the dialog cancelable, which sends a back-press cancel to
        // onDialogCancelled.
        showLoadingIndicator(show, loadingText, true);
    }

    public void showLoadingIndicator(boolean show, String loadingText, boolean cancelable) {
        if (show) {
            // Each show creates a new dialog that replaces the field, and only the dialog held
            // there is dismissed when hiding.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(loadingText);
            progressDialog.setOwnerActivity(this);
            progressDialog.setCancelable(cancelable);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogCancelled(dialog);
                }
            });
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showToast(String msg, int duration) {
        ToastUtils.showToast(this, msg, duration);
    }
}
