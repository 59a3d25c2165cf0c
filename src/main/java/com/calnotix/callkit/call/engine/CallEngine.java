/*
 * Creates the media engine on its own thread and hands it to other threads once it is ready. run
 * builds the engine, enables video, then publishes it under the object's lock and wakes every
 * thread blocked in waitUntilReady. getRtcEngine reads it under the same lock and returns null
 * until then. Engine callbacks are reposted to the main looper and passed to each registered
 * CallListener.
 */
package com.calnotix.callkit.call.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calnotix.callkit.R;
import com.calnotix.callkit.call.listener.CallListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * Owns the media engine. It is created on this thread; waitUntilReady blocks until then. Engine
 * events go to the listeners on the main thread.
 */
public class CallEngine extends Thread {
    public static final int EVENT_ERROR = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed during a dispatch loop without a
     * ConcurrentModificationException.
     */
    private final List<CallListener> listeners = new CopyOnWriteArrayList<>();
    private RtcEngine rtcEngine;

    public CallEngine(Context context) {
        // The application context is kept, so the engine never holds an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        RtcEngine engine = RtcEngine.create(context, context.getString(R.string.callkit_agora_key), new IRtcEngineEventHandler() {
            @Override
            public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallListener listener : listeners) listener.onJoinChannelSuccess(channel, uid, elapsed);
                    }
                });
            }

            @Override
            public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallListener listener : listeners) listener.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
                    }
                });
            }

            @Override
            public void onUserOffline(final int uid, final int reason) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallListener listener : listeners) listener.onUserOffline(uid, reason);
                    }
                });
            }

            @Override
            public void onError(final int err) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Errors reach listeners as onExtraCallback with EVENT_ERROR, the code and
                        // a text; for example, code 17 arrives as (1, 17, "engine error 17").
                        for (CallListener listener : listeners) listener.onExtraCallback(EVENT_ERROR, err, "engine error " + err);
                    }
                });
            }
        });
        engine.enableVideo();
        // Video is enabled before publishing, so no waiter ever gets an engine without video.
        synchronized (this) {
            rtcEngine = engine;
            notifyAll();
        }
    }

    public synchronized void waitUntilReady() {
        // The loop guards against spurious wakeups, and wait releases the lock so run can publish.
        while (rtcEngine == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns, possibly while
                // getRtcEngine is still null.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public void addListener(CallListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CallListener listener) {
        listeners.remove(listener);
    }
}
