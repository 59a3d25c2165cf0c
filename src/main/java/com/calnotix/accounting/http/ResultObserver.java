/*
 * Base observer that passes each result to one onSuccess callback, which gets null on error, and
 * refreshes ApiHelper's clock offset from RespInfo results. applyScheduler runs the call on the IO
 * pool and delivers results on the main thread.
 */
package com.calnotix.accounting.http;

import com.calnotix.accounting.bean.RespInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public abstract class ResultObserver<T> extends DisposableObserver<T> {

    public static <T> Observable<T> applyScheduler(Observable<T> observable) {
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public final void onNext(T data) {
        try {
            onSuccess(data);
            // Runs after onSuccess, so an exception thrown there skips the offset update.
            if (data instanceof RespInfo) {
                ApiHelper.setTimeOffset(((RespInfo) data).requestStartTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void onSuccess(T data);

    @Override
    public void onComplete() { }

    @Override
    public final void onError(Throwable e) {
        // Subclasses must treat a null argument as a failed call.
        onSuccess(null);
        e.printStackTrace();
    }
}
