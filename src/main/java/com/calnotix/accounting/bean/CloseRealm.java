package com.calnotix.accounting.bean;

/**
 * 关闭realm
 */

public class CloseRealm {
}
