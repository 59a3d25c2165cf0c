package com.calnotix.stubserver;

/**
 * The call kit's services: domain policy, event log, and the pages the kit opens.
 */
public class Services {

    static Services register(StubServer server) {
        Services area = new Services();
        return area;
    }
}
