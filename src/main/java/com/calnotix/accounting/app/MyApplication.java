/*
 * Application subclass that registers itself as the lifecycle callback for every activity and, in
 * onActivityCreated, runs one-time app startup and styles the status bar. Startup goes through
 * AppStartup. While it reports not initialized, API 23+ devices first check for missing runtime
 * permissions and show a consent dialog instead of initializing, and older devices initialize at
 * once. Status bar styling tries the MIUI and Flyme hooks, then the platform light-status-bar
 * flag, and finally picks a transparent or gray bar. sContext exposes the application context
 * statically once onCreate has run.
 */
package com.calnotix.accounting.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.calnotix.accounting.R;
import com.calnotix.accounting.main.AppStartup;
import com.calnotix.accounting.util.RomUtils;
import com.calnotix.accounting.util.StatusBarHelper;
import com.calnotix.callkit.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Name of the default account book, shared as a public constant.
     */
    public static final String DEFAULT_BOOK="默认账本";
    /**
     * Set in onCreate, so it is null before the application has been created.
     */
    public static Context sContext;

    @TargetApi(23)
    private void showPermissionDialog(final Activity activity, final String[] permissions) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_note)
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user may answer after the activity has started finishing, and in
                        // that case the permission request is skipped.
                        if (!activity.isFinishing()) {
                            activity.requestPermissions(permissions, 0);
                        }
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show()
                .setOwnerActivity(activity);
    }

    /**
     * Works by reflection on MIUI's window parameters. On any other ROM, or if a member is
     * missing, the exception is caught and only logged, and the window is left unchanged. A null
     * window is ignored.
     */
    private void setStatusBarDarkMode(Window window, boolean darkMode){
        if(window != null){
            Class clazz = window.getClass();
            try{
                Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParamsClass);
                Method method = clazz.getMethod("setExtraFlags", int.class,int.class);
                // Passing the flag as both arguments turns it on, and passing 0 with the flag as
                // the second argument turns it off.
                if(darkMode){
                    method.invoke(window,darkModeFlag,darkModeFlag);
                }else{
                    method.invoke(window,0,darkModeFlag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!AppStartup.initialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = AppStartup.getMissingPermissions(this);
                // When permissions are missing, init is not called here; the dialog only asks for
                // them.
                if (permissions.length > 0) {
                    showPermissionDialog(activity, permissions);
                }else{
                    AppStartup.init(this);
                }
            }
            else {
                AppStartup.init(this);
            }
        }

        // Becomes true once some mechanism has requested dark status bar icons, which is what
        // allows a transparent bar below.
        boolean setStatusBar=false;
        if (RomUtils.isMiuiV6OrAbove()){
            setStatusBarDarkMode(activity.getWindow(),true);
            setStatusBar=true;
        } else if (RomUtils.isFlymeOs4OrAbove()){
            StatusBarHelper.setDarkMode(activity,true);
            setStatusBar=true;
        }
        // This replaces all system UI visibility flags with this one value rather than adding to
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //状态栏使用深色图标
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            setStatusBar=true;
        }
        // Example: an API 22 device that is neither MIUI v6+ nor Flyme 4+ leaves setStatusBar
        // false and gets the gray #d7d7d7 bar. Any API 23+ device always gets a transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上使用原生方法
            if(setStatusBar) {
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            }else{
                activity.getWindow().setStatusBarColor(Color.parseColor("#d7d7d7"));
            }
            // The translucent flag must be cleared for setStatusBarColor to take effect.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * This and the remaining callbacks are required by ActivityLifecycleCallbacks and do nothing.
     */
    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // Registering here makes every later activity pass through onActivityCreated above.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Touching Fresco before it is initialized throws, so the check skips the cache clear when
        // images were never set up. The try keeps a failure while clearing from escaping the
        // callback.
        if (Fresco.hasBeenInitialized()) {
            try {
                Fresco.getImagePipeline().clearMemoryCaches();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug(getClass(), "onLowMemory");
        }
    }
}
