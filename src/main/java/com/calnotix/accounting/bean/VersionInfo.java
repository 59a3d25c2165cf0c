/*
 * Mutable holder of client version details, including a url and a force flag.
 */
package com.calnotix.accounting.bean;

/**
 * Android客户端版本信息
 */

public class VersionInfo {

    public long time;

    public String version;

    public String desc;

    public String url;

    public boolean force;

}
