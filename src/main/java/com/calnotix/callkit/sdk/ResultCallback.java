/*
 * A single-method callback through which SdkHelper hands kit results to the host app.
 */
package com.calnotix.callkit.sdk;

/**
 * The result of a kit call, on the main thread; null when it failed.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
