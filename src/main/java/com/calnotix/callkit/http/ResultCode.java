/*
 * The three outcomes that ResponseObserver hands to onResult with each reply.
 */
package com.calnotix.callkit.http;

/**
 * How a request ended: the server answered with success, answered with another code or an HTTP
 * error, or could not be reached.
 */
public enum ResultCode {
    SUCCESS, SERVER, NETWORK
}
