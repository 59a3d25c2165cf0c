/*
 * Funnels a request's outcome into one method, onResult, which runs on the main thread once
 * applySchedulers is used. onNext passes the reply on with SUCCESS, or with SERVER when a RespInfo
 * or AuthResp carries a code other than 10000. onError passes null, with NETWORK for an
 * IOException and SERVER for any other throwable. Subclasses implement only onResult.
 */
package com.calnotix.callkit.http;

import com.calnotix.accounting.bean.AuthResp;
import com.calnotix.accounting.bean.RespInfo;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Delivers a reply with its ResultCode; on failure the reply is null and the code tells a network
 * failure from a server error.
 */
public abstract class ResponseObserver<T> extends DisposableObserver<T> {

    public static <T> Observable<T> applySchedulers(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    protected abstract void onResult(T result, ResultCode code);

    @Override
    public final void onNext(T result) {
        // A reply with another code than 10000 is a server error, with its body.
        ResultCode code = result instanceof RespInfo && ((RespInfo) result).code != 10000
                || result instanceof AuthResp && ((AuthResp) result).code != 10000
                ? ResultCode.SERVER : ResultCode.SUCCESS;
        // An exception from onResult is only logged, so it does not propagate into the Rx chain.
        try {
            onResult(result, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onError(Throwable e) {
        e.printStackTrace();
        try {
            onResult(null, e instanceof IOException ? ResultCode.NETWORK : ResultCode.SERVER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
    }
}
