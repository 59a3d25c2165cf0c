package com.calnotix.accounting.bean;

/**
 * 同步成功
 */

public class SyncSuccess {
}
