/*
 * Generic response envelope holding a status code, message, request start time and a typed
 * payload.
 */
package com.calnotix.accounting.bean;

public class AuthResp<T> {

    public int code;
    public String message;
    public long requestStartTime;
    public T data;

}
