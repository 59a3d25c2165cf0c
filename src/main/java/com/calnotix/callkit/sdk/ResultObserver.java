/*
 * Turns an Rx stream into a ResultCallback: onNext forwards the value unchanged, and onError logs
 * the throwable and forwards null. Implementations therefore write only onResult, and a null
 * result is how failure shows.
 */
package com.calnotix.callkit.sdk;

import io.reactivex.observers.DisposableObserver;

/**
 * A ResultCallback that is also the Disposable of the request it waits for: disposing it drops
 * the result. An error arrives as a null result.
 */
public abstract class ResultObserver<T> extends DisposableObserver<T> implements ResultCallback<T> {

    @Override
    public final void onNext(T result) {
        onResult(result);
    }

    @Override
    public final void onError(Throwable e) {
        e.printStackTrace();
        onResult(null);
    }

    @Override
    public void onComplete() {
    }
}
