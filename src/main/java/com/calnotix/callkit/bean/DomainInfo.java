/*
 * Plain holder for the server's ip_list and integer policy, filled field by field.
 */
package com.calnotix.callkit.bean;

import java.util.List;

/**
 * The server's domain policy: policy is the base URL index, 0 also means strict.
 */
public class DomainInfo {
    public List<String> ip_list;
    public int policy;
}
