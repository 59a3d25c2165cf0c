/*
 * Receives every activity's lifecycle callbacks and derives foreground state from a count of
 * started activities, keeping the last resumed activity through a weak reference. On each switch
 * to the foreground, it hangs up a call that is not connected for a non-guest user. If
 * RongIMClient's private mLibHandler is null, it kills the RongService process and then
 * initializes and reconnects the IM client. On construction it requests domain info when the
 * stored domain state is below 2, and the response updates LocationCache flags, AccountStore and
 * HttpManager's base URL index. getInstance returns null until init has run.
 */
package com.calnotix.callkit.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calnotix.callkit.bean.DomainInfo;
import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.message.CallKitIMManager;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.util.Logger;

import io.reactivex.disposables.Disposable;
import io.rong.imlib.RongIMClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private boolean foreground;
    /**
     * Weak so that a finished activity can still be collected; getCurrentActivity then returns
     * null.
     */
    private WeakReference<Activity> currentActivity;
    private final Context appContext;
    private int createdCount;
    private static ActivityTracker instance;
    private Disposable domainSubscription;
    /**
     * Number of activities between onStart and onStop. When it drops to zero, the app is treated
     * as being in the background.
     */
    private int startedCount;

    public static ActivityTracker getInstance() {
        return instance;
    }

    public static void init(Application application) {
        instance = new ActivityTracker(application);
    }

    private ActivityTracker(Application application){
        appContext = application.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);

        // The state reaches 2 only when fetchDomain receives policy 0, so after that, later
        // constructions skip the request.
        if (AccountStore.getDomainState(application) < 2) {
            fetchDomain(application);
        }
    }

    /**
     * Acts only when the state changes, and only a switch to the foreground does extra work; going
     * to the background just clears the flag.
     */
    private void setForeground(boolean inForeground) {
        if (foreground != inForeground) {
            foreground = inForeground;
            if (foreground) {
                if (!UserInfo.MINE.isGuest() && !CallManager.isConnected()) {
                    CallManager.hangUp();
                }
                try {
                    // Reads a private field by reflection. If the field is missing or not
                    // accessible, the exception is printed and the restart is skipped.
                    Field libHandlerField = RongIMClient.class.getDeclaredField("mLibHandler");
                    libHandlerField.setAccessible(true);
                    if (libHandlerField.get(RongIMClient.getInstance()) == null) {
                        // mLibHandler 为空时结束 RongService 进程并重新初始化
                        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                        // Integer.MAX_VALUE asks for all running services, and only the first
                        // RongService match is killed.
                        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if (serviceInfo.service.getClassName().equals("io.rong.imlib.ipc.RongService")) {
                                android.os.Process.killProcess(serviceInfo.pid);
                                break;
                            }
                        }
                        // The client is initialized before the reconnect so that the reconnect
                        // runs on a fresh client.
                        CallKitIMManager.init(appContext);
                        CallKitIMManager.reconnect(appContext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void fetchDomain(final Context context) {
        // Any request still pending is disposed first, so only the newest response is applied.
        if (domainSubscription != null) {
            domainSubscription.dispose();
        }
        final Context applicationContext = context.getApplicationContext();

        domainSubscription =
                ResponseObserver.applySchedulers(DataService.API.getDomain())
                        .subscribeWith(new ResponseObserver<RespInfo<DomainInfo, Object>>() {
                            @Override
                            protected void onResult(RespInfo<DomainInfo, Object> response, ResultCode code) {
                                if (response != null && response.data != null) {
                                    // Only a result with a non-empty ip_list counts; it clears
                                    // domainPending.
                                    if (response.data.result != null && response.data.result.ip_list.size() > 0) {
                                        LocationCache.domainPending = false;
                                        // The policy also serves as the base URL index. For
                                        // example, policy 1 while the index is 0 switches the
                                        // index to 1 and stores it, while policy 0 marks the
                                        // policy strict, stores state 2 and selects index 0.
                                        if (response.data.result.policy == 0) {
                                            LocationCache.strictPolicy = true;
                                            AccountStore.setDomainState(applicationContext, 2);
                                        }
                                        if (HttpManager.getBaseUrlIndex() != response.data.result.policy) {
                                            HttpManager.setBaseUrlIndex(response.data.result.policy);
                                            AccountStore.setDomainPolicy(applicationContext, response.data.result.policy);
                                        }
                                    }
                                }
                            }
                        });
    }

    /**
     * Null before the first resume, or after the last resumed activity has been collected.
     */
    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    /**
     * Called when the activity is in the process of launching or has just launched.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug(getClass(), "onActivityCreated : " + activity.getClass().getSimpleName());
        createdCount++;
        if (createdCount == 1) {
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(getClass(), "onActivityDestroyed : " + activity.getClass().getSimpleName());
    }

    /**
     * Called allowing the activity to prepare for another activity to start.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(getClass(), "onActivityPaused : " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(getClass(), "onActivityResumed : " + activity.getClass().getSimpleName());
        // setForeground runs before currentActivity is updated, so the IM restart does not depend
        // on the new activity.
        setForeground(true);
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(getClass(), "onActivityStarted : " + activity.getClass().getSimpleName());
        // When moving from A to B, B starts before A stops, so the count stays above zero and the
        // app does not flip to the background.
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug(getClass(), "onActivityStopped : " + activity.getClass().getSimpleName());
        startedCount--;
        if (startedCount == 0) {
            setForeground(false);
        }
    }
}
