/*
 * Generic response envelope whose payload sits at data.result, with a second typed attachment
 * alongside it.
 */
package com.calnotix.accounting.bean;

/**
 * 公共泛型模型
 */
public class RespInfo<T, A> {

    public int code;
    public String message;
    public long requestStartTime;
    public Data<T> data;
    public A attached;

    public static class Data<T> {
        public T result;
    }

}
