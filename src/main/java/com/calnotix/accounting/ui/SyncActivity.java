/*
 * Resolves a mismatch between the local Realm file and the server copy by letting the user keep
 * one side and overwrite the other. Two check boxes pick the side. Confirming shows a dialog, and
 * accepting it shows a non-cancelable progress dialog, then runs upload, which sends the local
 * default.realm file, or download, which replaces that file with the server's. Download closes
 * Realm through a CloseRealm event before writing and posts RestartRealm afterwards. Each path
 * posts SyncSuccess and finishes the activity only on success. Both subscriptions are kept so a
 * repeated request or onDestroy can dispose them.
 */
package com.calnotix.accounting.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotix.accounting.R;
import com.calnotix.accounting.base.BaseActivity;
import com.calnotix.accounting.bean.CloseRealm;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.accounting.bean.RestartRealm;
import com.calnotix.accounting.bean.SyncSuccess;
import com.calnotix.accounting.http.DataService;
import com.calnotix.accounting.http.ResultObserver;
import com.calnotix.accounting.util.ConfirmDialogUtil;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.util.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class SyncActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private ResultObserver<InputStream> downloadSubscriber;
    private ResultObserver<RespInfo<String,Object>> uploadSubscriber;

    private ProgressDialog progressDialog;

    /**
     * Index 0 is the local box and index 1 the server box. onCheckedChanged relies on there being
     * exactly these two.
     */
    private CheckBox[] checkBoxes = new CheckBox[2];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        setupTitleBar();
        ((TextView) findView(R.id.page_title)).setText("数据不一致");
        findView(R.id.page_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        findView(R.id.confirm).setOnClickListener(this);
        checkBoxes[0] = findView(R.id.cb_local);
        checkBoxes[1] = findView(R.id.cb_server);

        checkBoxes[0].setOnCheckedChangeListener(this);
        checkBoxes[1].setOnCheckedChangeListener(this);

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.confirm:
                // Any state other than the local box being checked is taken as choosing the server
                // data.
                showConfirmDialog(checkBoxes[0].isChecked());
                break;
        }
    }

    private void showConfirmDialog(final boolean local)
    {
        ConfirmDialogUtil.show(this, local ? "确认使用本地数据？" : "确认使用云端数据？",
                local ? "以本地当前账目数据为准，替换云端原有数据，操作后不可恢复。" : "以云端当前账目数据为准，替换本地原有数据，操作后不可恢复。", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Indeterminate and not cancelable, so the user waits for a result; each
                        // onSuccess dismisses it.
                        progressDialog = ProgressDialog.show(SyncActivity.this, "", "正在同步...", true, false);
                        if(local)
                        upload();
                        else
                        download();
                    }
                });
    }

    /**
     * 下载数据更新到本地
     */
    private void download()
    {
        // A repeated download disposes the earlier one, so only the newest result reaches
        // onSuccess.
        if (downloadSubscriber != null)
        {
            downloadSubscriber.dispose();
        }

        // This is posted before the file is overwritten. RestartRealm is posted only after the
        // download has ended, written or failed, and the default configuration is set again.
        EventBus.post(new CloseRealm());

        downloadSubscriber = DataService.API.download()
                .subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, InputStream>()
                {
                    @Override
                    public InputStream apply(@NonNull ResponseBody responseBody) throws Exception
                    {
                        // The body is read as a stream on the io scheduler, and the file write
                        // below runs on that same thread.
                        return responseBody.byteStream();
                    }
                }).doOnNext(new Consumer<InputStream>()
                {
                    @Override
                    public void accept(@NonNull InputStream stream) throws Exception
                    {
                        File file = new File(getFilesDir(), "default.realm");
                        // Written beside the book and put in its place only when complete, so a
                        // broken download leaves the book as it was.
                        File part = new File(getFilesDir(), "default.realm.part");

                        // Both streams are closed when the block ends, on failure as well; input
                        // and stream are the same object.
                        try (InputStream input = stream; FileOutputStream fos = new FileOutputStream(part))
                        {
                            // Copies in 4 KB chunks until read returns -1 at the end of the body.
                            byte[] buffer = new byte[4096];
                            int len;
                            while ((len = stream.read(buffer)) != -1)
                            {
                                fos.write(buffer, 0, len);
                                fos.flush();
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            // The error reaches onSuccess as a null result: the sync failed.
                            throw e;
                        }
                        // renameTo reports failure by returning false, so that case is turned into
                        // an exception here.
                        if (!part.renameTo(file))
                        {
                            throw new IOException("cannot replace " + file);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ResultObserver<InputStream>()
                {
                    @Override
                    protected void onSuccess(InputStream inputStream)
                    {
                        progressDialog.dismiss();
                        // The app files directory is Realm's default location, so this
                        // configuration names the file just written and Realm reopens on the
                        // downloaded data.
                        final RealmConfiguration config = new RealmConfiguration.Builder().name("default.realm").build();
                        Realm.setDefaultConfiguration(config);
                        EventBus.post(new RestartRealm());
                        // A null result stops here with a server error message, and the activity
                        // stays open so the user can retry.
                        if (inputStream == null)
                        {
                            ToastUtils.showToast(SyncActivity.this, getString(R.string.server_error_msg), Toast.LENGTH_LONG);
                            return;
                        }
                        // Tells other parts of the app that the data changed before this screen
                        // closes.
                        EventBus.post(new SyncSuccess());
                        ToastUtils.showToast(SyncActivity.this, "同步完成", Toast.LENGTH_SHORT);
                        finish();
                    }
                });
    }

    /**
     * 上传本地数据更新到服务端
     */
    private void upload()
    {
        // The local book file is sent as it is on disk.
        File file = new File(getFilesDir(), "default.realm");

        // Sent as the form field "file", also with the filename "file".
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", "file", RequestBody.create(MediaType.parse("multipart/form-data"), file));

        // A repeated upload disposes the earlier subscription first.
        if (uploadSubscriber != null)
        {
            uploadSubscriber.dispose();
        }
        uploadSubscriber = ResultObserver.applyScheduler(DataService.API.upload(body))
                .subscribeWith(new ResultObserver<RespInfo<String, Object>>()
                {
                    @Override
                    protected void onSuccess(RespInfo<String, Object> result)
                    {
                        progressDialog.dismiss();
                        if (result != null)
                        {

                            // Success needs both data and data.result. Otherwise the server's
                            // message is shown and the activity stays open.
                            if (result.data != null && result.data.result != null)
                            {
                                ToastUtils.showToast(SyncActivity.this, "同步成功", Toast.LENGTH_SHORT);
                                EventBus.post(new SyncSuccess());
                                finish();
                            } else
                            {
                                ToastUtils.showToast(SyncActivity.this, result.message, Toast.LENGTH_LONG);
                            }
                        } else
                        {
                            // No response body is treated as a server error.
                            ToastUtils.showToast(SyncActivity.this, getString(R.string.server_error_msg), Toast.LENGTH_LONG);
                        }
                    }
                });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Disposing both subscriptions here stops their results from reaching this finished
        // activity.
        if (uploadSubscriber != null)
        {
            uploadSubscriber.dispose();
            uploadSubscriber=null;
        }
        if (downloadSubscriber!=null)
        {
            downloadSubscriber.dispose();
            downloadSubscriber=null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // keep the two boxes mutually exclusive
        for (CheckBox checkBox : checkBoxes)
        {
            // Example: checking the local box unchecks the server box. That change calls this
            // method for the server box, which sets the local box to checked, its current state,
            // so no further callback follows. Unchecking a box checks the other one.
            if(checkBox!=compoundButton)
            {
                checkBox.setChecked(!isChecked);
                break;
            }
        }
    }
}
