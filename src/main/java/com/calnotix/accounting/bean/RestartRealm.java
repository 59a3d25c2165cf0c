package com.calnotix.accounting.bean;

/**
 * 重新打开realm实例
 */

public class RestartRealm {
}
