/*
 * Mutable holder of storage access credentials, carrying the expiry both as a long and as a
 * string.
 */
package com.calnotix.accounting.bean;

public class AliyunToken {

    public String endpoint;
    public String bucket;
    public String access_key_secret;
    public String access_key_id;
    public String token;
    public long expire_time;
    public String expiration;

}
