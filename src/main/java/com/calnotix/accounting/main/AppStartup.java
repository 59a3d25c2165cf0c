/*
 * Sets up the app's process-wide libraries once, and offers static helpers for version checks,
 * database upload and permission queries. init uses the application context to start Fresco,
 * ApiHelper, SdkHelper and Realm. On first run it also seeds the Realm file from assets. It then
 * sets the static initialized flag and tells the one listener stored by addInitListener.
 * checkVersion and uploadDatabase send API calls through ResultObserver's scheduler and act in
 * onSuccess. The first may show an update dialog, throttled per version through AuthPrefs. The
 * second posts a SyncSuccess event. initRealm sets the default Realm configuration, so it has to
 * run before anything calls Realm.getDefaultInstance.
 */
package com.calnotix.accounting.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.calnotix.accounting.auth.LoginActivity;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.accounting.bean.SyncSuccess;
import com.calnotix.accounting.bean.VersionInfo;
import com.calnotix.accounting.http.ApiHelper;
import com.calnotix.accounting.http.DataService;
import com.calnotix.accounting.http.ResultObserver;
import com.calnotix.accounting.prefs.AuthPrefs;
import com.calnotix.callkit.core.EventBus;
import com.calnotix.callkit.sdk.SdkHelper;
import com.calnotix.callkit.util.ToastUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * All members are static. The initialized flag and the weak listener reference are the state that
 * init, addInitListener and SplashActivity share.
 */
public class AppStartup {
    /**
     * Set to true only at the end of init's first pass. SplashActivity reads it directly to decide
     * whether to wait.
     */
    public static boolean initialized = false;


    /**
     * Asks the server for version info and decides whether to show the update dialog. A null
     * data.result means no newer version. Then showIfLatest, used for manual checks, shows a
     * toast, and automatic checks stay silent. A forced update shows the dialog on every check. An
     * optional one goes through the per-version throttle.
     */
    public static void checkVersion(final Activity activity, final boolean showIfLatest) {
        // Only a weak reference is kept, so the pending request doesn't hold a closed activity in
        // memory. onSuccess returns early if the activity was collected or is finishing, because a
        // dialog can't be shown on it.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        ResultObserver.applyScheduler(DataService.API.checkVersion())
                .subscribeWith(new ResultObserver<RespInfo<VersionInfo, Object>>() {
                    @Override
                    protected void onSuccess(RespInfo<VersionInfo, Object> result) {
                        Activity act = activityRef.get();
                        if (act == null || act.isFinishing() || result == null || result.data == null) {
                            return;
                        }

                        if (result.data.result != null) {
                            if (result.data.result.force) {
                                showUpdateDialog(act, result.data.result);
                            } else {
                                // The time is stored per version string. The first sighting of a
                                // version shows the dialog and records the time. Later checks show
                                // it only once 24 h (24*60*60*1000 = 86,400,000 ms, which fits in
                                // an int) have passed since that record, and record it again.
                                long lastShownTime = AuthPrefs.getLong(act, result.data.result.version);
                                if (lastShownTime > 0) {
                                    if (System.currentTimeMillis() - lastShownTime >= 24 * 60 * 60 * 1000) {
                                        showUpdateDialog(act, result.data.result);
                                        AuthPrefs.setLong(act, result.data.result.version, System.currentTimeMillis());
                                    }
                                } else {
                                    showUpdateDialog(act, result.data.result);
                                    AuthPrefs.setLong(act, result.data.result.version, System.currentTimeMillis());
                                }
                            }
                        } else if (showIfLatest) {
                            ToastUtils.showToast(act, "已经是最新版本", Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    /**
     * The setup block runs once per process because of the initialized flag. Every call, including
     * later ones, still notifies the stored listener. The application context is passed to the
     * libraries so no activity is held by them.
     */
    public static void init(Context context) {
        if (!initialized) {
            context = context.getApplicationContext();
            // The hasBeenInitialized check lets this run even when Fresco was already set up
            // elsewhere.
            if (!Fresco.hasBeenInitialized()) {
                Fresco.initialize(context);
            }

            ApiHelper.init(context);
            // requestSignIn is the hook the SDK calls when it needs a login. It opens
            // LoginActivity from the activity it is given.
            SdkHelper.init(context, new SdkHelper.ShareCallback() {
                @Override
                public void requestSignIn(Activity activity) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                }

                @Override
                public void share(Activity shareCtx, String targetId, String title, String desc, Bitmap thumb, String shareUrl) {

                }
            });
            SdkHelper.setDebug(false);
            // Realm is set up just before the flag is raised. A listener notified after this point
            // can open the default Realm.
            initRealm(context);
            initialized = true;
        }

        // The listener gets nothing if it was never set or has been garbage-collected.
        if (initListener != null) {
            InitListener listener = initListener.get();
            if (listener != null) {
                listener.onInitFinished();
            }
        }
    }

    /**
     * For a forced update the dialog can't be cancelled by back or an outside touch, and its
     * negative button finishes the activity. Otherwise the negative button just dismisses. The
     * positive button opens info.url with ACTION_VIEW in both modes.
     */
    private static void showUpdateDialog(final Activity activity, final VersionInfo info) {
        new AlertDialog.Builder(activity)
                .setTitle(info.force ? "版本更新" : "发现新版本")
                .setMessage(info.desc)
                .setCancelable(!info.force)
                .setNegativeButton(info.force ? "退出" : "以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (info.force) {
                            activity.finish();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(info.url)));
                    }
                })
                .show().setOwnerActivity(activity);
    }

    /**
     * Sends the Realm file as a multipart part named file. This is the same default.realm that
     * initRealm configures. It posts SyncSuccess on the EventBus only when the reply carries a
     * non-null result.
     */
    public static void uploadDatabase(Context context) {
        File dbFile = new File(context.getFilesDir(), "default.realm");
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "file", RequestBody.create(MediaType.parse("multipart/form-data"), dbFile));
        ResultObserver.applyScheduler(DataService.API.upload(part))
                .subscribeWith(new ResultObserver<RespInfo<String, Object>>() {
                    @Override
                    protected void onSuccess(RespInfo<String, Object> result) {
                        if (result != null && result.data != null && result.data.result != null) {
                            EventBus.post(new SyncSuccess());
                        }
                    }
                });
    }

    /**
     * Returns the permissions from the fixed list that are not yet granted, in list order. An
     * empty array means all are granted. Example: if only WRITE_EXTERNAL_STORAGE and
     * READ_PHONE_STATE are denied, the result is [WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE].
     */
    public static String[] getMissingPermissions(Context context) {
        String[] allPermissions = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
        };

        List<String> permissionsNeedToRequest = new ArrayList<>();
        for (String permission : allPermissions){
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeedToRequest.add(permission);
            }
        }

        // Copies the list into an array of exactly its size, the String[] form that permission
        // requests take.
        String[] result = new String[permissionsNeedToRequest.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = permissionsNeedToRequest.get(i);
        }
        return result;
    }

    /**
     * Realm.init has to come before setDefaultConfiguration. The configured name default.realm is
     * the file checked below, so a seeded asset becomes the default database.
     */
    private static void initRealm(Context context) {
        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().name("default.realm").build());

        File dbFile = new File(context.getFilesDir(), "default.realm");
        // Seeding happens only when no database file exists, so user data is never overwritten. An
        // IOException is only logged, and the partial copy is removed so the next start seeds again.
        if (!dbFile.exists()) {// 从assets目录拷贝初始数据库
            try (InputStream is = context.getAssets().open("default_v1.realm");
                 FileOutputStream fos = new FileOutputStream(dbFile)) {
                // 4 KB buffer. Only the count bytes actually read are written, so a short last read
                // (e.g. 1,000 of 4,096) copies no stale bytes.
                byte[] buf = new byte[1024 * 4];
                int count;
                while ((count = is.read(buf)) != -1) {
                    fos.write(buf, 0, count);
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                dbFile.delete();
            }
        }
    }

    /**
     * Callback for code that must wait until init has finished. SplashActivity implements it.
     */
    public interface InitListener {
        void onInitFinished();
    }

    /**
     * Only one listener is kept, and only weakly. A new registration replaces the old one, and an
     * activity that is waiting can still be collected.
     */
    private static WeakReference<InitListener> initListener;

    /**
     * If init has already run, the listener is called at once on the caller's thread. Otherwise it
     * is stored until init reaches its end.
     */
    public static void addInitListener(InitListener listener) {
        if (initialized) {
            listener.onInitFinished();
        } else {
            initListener = new WeakReference<>(listener);
        }
    }
}
