/*
 * Process-wide publish and subscribe channel: post pushes objects into one PublishSubject, and
 * observe returns them delivered on the Android main thread, only those posted after subscribing.
 */
package com.calnotix.callkit.core;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

public class EventBus {
    private static final PublishSubject<Object> subject = PublishSubject.create();

    public static Observable<Object> observe() {
        return subject.observeOn(AndroidSchedulers.mainThread());
    }

    public static void post(Object object) {
        // Nulls are dropped here because RxJava 2 subjects reject a null onNext.
        if (object != null) {
            subject.onNext(object);
        }
    }
}
