/*
 * Keeps the application context and the host's ShareCallback, and starts the kit's services in
 * init, which must run before any other call here because they read appContext. Each account call
 * builds a DataService request, moves its reply to the main thread with
 * ResponseObserver.applySchedulers, and maps the reply to a simple value. It then subscribes the
 * caller's ResultObserver, which it returns as the Disposable that cancels the request. Replies
 * carrying a user go through ADOPT_USER and setMine, which replace UserInfo.MINE and log that user
 * in to calls and IM.
 */
package com.calnotix.callkit.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.calnotix.accounting.bean.RespInfo;
import com.calnotix.callkit.analytics.EventLogger;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.CallManager;
import com.calnotix.callkit.core.ActivityTracker;
import com.calnotix.callkit.core.LocationTracker;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpManager;
import com.calnotix.callkit.http.ResponseObserver;
import com.calnotix.callkit.http.ResultCode;
import com.calnotix.callkit.message.CallKitIMManager;
import com.calnotix.callkit.store.AccountStore;
import com.calnotix.callkit.util.Logger;
import com.calnotix.callkit.util.NetworkMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

/**
 * The kit's entry point for the host app: it starts the kit's services and signs the user in to
 * calls, and wraps the account calls the host's screens make.
 */
public class SdkHelper {

    private static Context appContext;
    private static ShareCallback shareCallback;

    public interface ShareCallback {
        /**
         * Called when a guest must sign in before going on.
         */
        void requestSignIn(Activity activity);

        void share(Activity activity, String targetId, String title, String desc, Bitmap thumb, String shareUrl);
    }

    public static void init(Context context, ShareCallback callback) {
        // Keeping the application context means a passed-in activity is not held by this static
        // field; the cast to Application below relies on it.
        appContext = context.getApplicationContext();
        shareCallback = callback;
        NetworkMonitor.init(appContext);
        // This runs before any request, so the first request already uses the base URL the server
        // chose; a stored index outside the list leaves the first URL in use.
        HttpManager.setBaseUrlIndex(AccountStore.getDomainPolicy(appContext));
        EventLogger.init(appContext);
        ActivityTracker.init((Application) appContext);
        LocationTracker.start(appContext);
        CallKitIMManager.init(appContext);
        CallManager.init(appContext);
        // Signalling logs in when ActivityTracker sees the app come to the front, right after this.
        if (!UserInfo.MINE.isGuest()) {
            CallKitIMManager.reconnect(appContext);
        }
    }

    public static ShareCallback getShareCallback() {
        return shareCallback;
    }

    public static void setDebug(boolean debug) {
        Logger.setLevel(debug ? Log.DEBUG : Log.WARN);
    }

    /**
     * A registered user is logged in to call signalling and IM.
     */
    private static void signIn() {
        if (!UserInfo.MINE.isGuest()) {
            // Any current call is hung up before IM reconnects for the user now in MINE.
            CallManager.hangUp();
            CallKitIMManager.reconnect(appContext);
        }
    }

    /**
     * The server's copy becomes MINE; the credential stays when the reply carries none.
     */
    private static void setMine(UserInfo user) {
        // When the reply omits the credential, the old one is carried over so it is not lost when
        // MINE is replaced.
        if (user.credential == null) {
            user.credential = UserInfo.MINE.credential;
        }
        UserInfo.MINE = user;
        signIn();
    }

    /**
     * A user in the reply becomes MINE: true when there was one.
     */
    private static final Function<RespInfo<UserInfo, Object>, Boolean> ADOPT_USER = new Function<RespInfo<UserInfo, Object>, Boolean>() {
        @Override
        public Boolean apply(RespInfo<UserInfo, Object> resp) {
            // The reply's code is not checked: any reply that holds a user is adopted. This runs
            // in map after observeOn, so MINE changes on the main thread.
            if (resp.data == null || resp.data.result == null) {
                return false;
            }
            setMine(resp.data.result);
            return true;
        }
    };

    /**
     * Reloads MINE from the server: true when it did.
     */
    public static Disposable refreshUserInfo(ResultObserver<Boolean> observer) {
        // The observer receives true, false when the reply had no user, or null when the request
        // failed.
        return ResponseObserver.applySchedulers(DataService.API.getUserInfo())
                .map(ADOPT_USER).subscribeWith(observer);
    }

    /**
     * Sends MINE's profile: "ok", or the server's message; null when it failed without one.
     */
    public static Disposable updateProfile(ResultObserver<String> observer) {
        // The values are read from MINE now; later edits to MINE are not part of this request.
        Map<String, Object> profile = new HashMap<>();
        profile.put("nickname", UserInfo.MINE.nickname);
        profile.put("avatar", UserInfo.MINE.avatar);
        profile.put("gender", UserInfo.MINE.gender);
        profile.put("birthday", UserInfo.MINE.birthday);
        profile.put("area", UserInfo.MINE.area);
        return ResponseObserver.applySchedulers(DataService.API.updateProfile(profile))
                .map(new Function<RespInfo<String, Object>, String>() {
                    @Override
                    public String apply(RespInfo<String, Object> resp) {
                        // Success only when the code is 10000 and a result is present; otherwise
                        // the server's message is returned, and that may itself be null.
                        return resp.code == 10000 && resp.data != null && resp.data.result != null
                                ? resp.data.result : resp.message;
                    }
                }).subscribeWith(observer);
    }

    /**
     * Binds the device account to a registered user: true when MINE is that user now.
     */
    public static Disposable bindUser(ResultObserver<Boolean> observer) {
        return ResponseObserver.applySchedulers(DataService.API.bindUser())
                .map(ADOPT_USER).subscribeWith(observer);
    }

    public static void getLatestUsers(final ResultCallback<List<UserInfo>> callback) {
        // The subscription is not returned, so this request can't be cancelled. The callback gets
        // the list even from a reply with a non-10000 code, and null on failure or missing data.
        ResponseObserver.applySchedulers(DataService.API.getLatestUsers())
                .subscribe(new ResponseObserver<RespInfo<List<UserInfo>, Object>>() {
                    @Override
                    protected void onResult(RespInfo<List<UserInfo>, Object> resp, ResultCode code) {
                        callback.onResult(resp != null && resp.data != null ? resp.data.result : null);
                    }
                });
    }

    /**
     * Leaves calls and IM; MINE becomes a guest.
     */
    public static void logout() {
        // Calls and IM are left while MINE still holds the old user; MINE is replaced last.
        CallManager.logout();
        CallKitIMManager.logout();
        UserInfo.MINE = new UserInfo();
    }
}
